/*
 * Maps an integer intensity onto a parameter range of the bound filter and calls the matching
 * setter. bind picks a binder from the filter's runtime type, and setIntensity forwards to it with
 * 100 as full scale. A FilterType filter also needs a FilterKind, which selects the setter that
 * receives the value. For filters of other types no binder is kept, so setIntensity does nothing.
 */
package render.filter;

/**
 * 设置滤镜强度
 */
public class FilterAdjuster {
    /**
     * Current binder; it stays as it was when bind receives null, and becomes null for an
     * unsupported filter type.
     */
    private FilterBinder<? extends IdentityFilter> binder;

    /**
     * Read only by AdjustBinder, each time a value is applied; set to null when a temperature or
     * tone binder is chosen.
     */
    private FilterType.FilterKind adjustmentType;

    /**
     * Holds one filter and turns an intensity into a setter call on it; each subclass fixes the
     * filter type and the range.
     */
    private abstract class FilterBinder<T extends IdentityFilter> {
        private T filter;

        public FilterBinder<T> bindFilter(IdentityFilter filter) {
            // The cast is unchecked, so the type is not verified here; bind pairs each binder only
            // with a filter that passed the matching instanceof test.
            this.filter = (T) filter;
            return this;
        }

        public abstract void setIntensity(int intensity);

        public T getFilter() {
            return filter;
        }

        // 将强度值按 maxIn 线性映射到 [rangeStart, rangeEnd]
        protected float mapRange(int intensity, float maxIn, float rangeStart, float rangeEnd) {
            // With maxIn 100, intensity 25 and range 2000 to 8000 the result is 25 * 6000 / 100 +
            // 2000 = 3500. Values outside 0 to maxIn are not clamped, so 150 gives 11000, and a
            // maxIn of 0 yields an infinite or NaN float.
            return intensity * (rangeEnd - rangeStart) / maxIn + rangeStart;
        }
    }

    private class ToneBinder extends FilterBinder<ToneFilter> {
        @Override
        public void setIntensity(int intensity) {
            // Intensity 0 gives tone -1, 50 gives 0 and 100 gives 1.
            applyValue(intensity, 100);
        }

        /**
         * 色调设置滤镜强度
         * @param intensity
         */
        public void applyValue(int intensity, float maxIntensity) {
            ToneFilter filter = getFilter();
            filter.setTone(mapRange(intensity, maxIntensity, -1, 1));
        }
    }

    private class TemperatureBinder extends FilterBinder<TemperatureFilter> {
        @Override
        public void setIntensity(int intensity) {
            // On the 100 scale, 0 maps to 2000, 50 to 5000 and 100 to 8000.
            applyValue(intensity, 100);
        }

        public void applyValue(int intensity, float maxIntensity) {
            TemperatureFilter filter = getFilter();
            float min = 2000, max = 8000;
            filter.setTemperature(mapRange(intensity, maxIntensity, min, max));
        }
    }

    /**
     * Routes the value to the FilterType setter picked by the outer adjustmentType field.
     */
    private class AdjustBinder extends FilterBinder<FilterType> {
        @Override
        public void setIntensity(int intensity) {
            applyValue(intensity, 100);
        }

        public void applyValue(int intensity, float maxIntensity) {
            // No kind (the one-argument constructor) and kinds not listed leave the filter
            // unchanged.
            if (adjustmentType == null) {
                return;
            }
            switch (adjustmentType) {
                case CROSSHATCH:
                    // Both crosshatch values rise together from one intensity: at 50 of 100, line
                    // width is 0.03 and spacing is 0.003.
                    float min = 0f, max = 0.06f;
                    float crhatchLineWidth = mapRange(intensity, maxIntensity, min, max);
                    min = 0f; max = 0.006f;
                    float crosshatchSpaces = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setCrosshatchLineWidth(crhatchLineWidth);
                    getFilter().setCrosshatchSpacing(crosshatchSpaces);
                    break;
                case BRIGHTENESS:
                    // Symmetric around zero, so intensity 50 leaves brightness at 0.
                    min = -0.4f; max = 0.40f;
                    float brightness = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setBrightness(brightness);
                    break;
                case EXPOSURE:
                    // The range is offset: intensity 50 gives -0.01, not 0.
                    min = -0.51f; max = 0.49f;
                    float exposure = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setExposure(exposure);
                    break;
                case SATURATION:
                    // Intensity 50 gives saturation 1.0.
                    min = 0.0f; max = 2.0f;
                    float saturation = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setSaturation(saturation);
                    break;
                case CONTRAST:
                    // Intensity 50 gives contrast 1.0.
                    min = 0.5f; max = 1.5f;
                    float contrast = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setContrast(contrast);
                    break;
                case SHARPEN:
                    // Intensity 50 gives sharpness 0.
                    min = -2.00f; max = 2.00f;
                    float sharpness = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setSharpness(sharpness);
                    break;
                case PIXELLATE:
                    min = 0.00f; max = 0.1f;
                    float pixel = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setPixelSize(pixel);
                    break;
                case VIGNETTE:
                    // This range runs downward: 0 gives 0.75, 40 gives 0.45 and 100 gives 0.
                    min = 0.75f; max = 0.0f;
                    float vignette = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setVignette(vignette);
                    break;
                case STRETCHDISTORTION:
                    min = 0.0f; max = 1.0f;
                    float distortion = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setDistortion(distortion);
                    break;
                case LOOKUP:
                    min = 0.0f; max = 1.0f;
                    float lookup = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setLookup(lookup);
                    break;
                case LOOKUP2:
                    min = 0.0f; max = 1.0f;
                    float lookup2 = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setLookup2(lookup2);
                    break;
                case TUNE:
                    // Intensity 50 gives 2.5.
                    min = 0.0f; max = 5.0f;
                    float tune = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setTune(tune);
                    break;
                case VIBRANCE:
                    // Intensity 50 gives vibrance 0.
                    min = -1.0f; max = 1.0f;
                    float vibrance = mapRange(intensity, maxIntensity, min, max);
                    getFilter().setVibrance(vibrance);
                    break;
            }
        }
    }

    /**
     * 绑定滤镜
     * @param filter
     */
    public FilterAdjuster(IdentityFilter filter) {
        // A FilterType filter bound this way ignores intensity until bind is called again with a
        // kind; temperature and tone filters work as usual.
        bind(filter, null);
    }

    /**
     * 重新设置滤镜
     * @param filter
     * @param adjuster
     */
    public void bind(IdentityFilter filter, FilterType.FilterKind adjuster) {
        // A null filter keeps the previous binder and kind.
        if (filter == null) {
            return;
        }
        // Types are tested in this order and the first match wins.
        if (filter instanceof FilterType) {
            FilterBinder<? extends IdentityFilter> ba = new AdjustBinder();
            ba.bindFilter(filter);
            binder = ba;
            adjustmentType = adjuster;
        } else if (filter instanceof TemperatureFilter) {
            FilterBinder<? extends IdentityFilter> ba = new TemperatureBinder();
            ba.bindFilter(filter);
            binder = ba;
            adjustmentType = null;
        } else if (filter instanceof ToneFilter) {
            FilterBinder<? extends IdentityFilter> ba = new ToneBinder();
            ba.bindFilter(filter);
            binder = ba;
            adjustmentType = null;
        } else {
            // adjustmentType is left as it was here, but with no binder nothing reads it.
            binder = null;
        }
    }

    public FilterAdjuster(IdentityFilter filter, FilterType.FilterKind adjuster) {
        bind(filter, adjuster);
    }

    /**
     * The intensity is applied against a full scale of 100.
     */
    public void setIntensity(int intensity) {
        if (binder != null) {
            binder.setIntensity(intensity);
        }
    }
}
