package render.filter;

/**
 * 空滤镜
 */
public class NoopFilter extends IdentityFilter {
}
