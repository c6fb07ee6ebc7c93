package render.filter;

/**
 * 普通空滤镜
 */
public class EmptyFilter extends IdentityFilter {
}
