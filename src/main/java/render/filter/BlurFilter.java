/*
 * IdentityFilter subclass whose only addition is a public, mutable static name string.
 */
package render.filter;

/**
 * 模糊滤镜
 */
public class BlurFilter extends IdentityFilter {
    public static String name = "";
}
