/*
 * Mutable holder for a width and height in pixels.
 */
package mivara.nativeservices;

class RenderSize {
    
    // 横向像素
    public int width;

    // 纵向像素
    public int height;
}
