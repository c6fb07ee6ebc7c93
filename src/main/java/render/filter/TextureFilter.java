/*
 * Declares an IdentityFilter subclass whose sole member is a static name string.
 */
package render.filter;

/**
 * 纹理混合
 */
public class TextureFilter extends IdentityFilter {
    public static String name = "";
}
