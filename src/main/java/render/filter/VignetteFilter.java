/*
 * IdentityFilter subclass that only adds a public static name string field.
 */
package render.filter;

/**
 * 晕影滤镜
 */
public class VignetteFilter extends IdentityFilter {
    public static String name = "";
}
