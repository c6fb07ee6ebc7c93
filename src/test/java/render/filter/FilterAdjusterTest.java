/*
 * Tests FilterAdjuster, which maps an intensity of 0 to 100 onto the setter of a filter kind. It
 * records each setter call as text in call order. Expected values: brightness -0.4 and 0.4 at 0
 * and 100; vignette 0.75 and 0.0, falling as intensity rises; crosshatch at 50 gives a width of
 * 0.03 and a spacing of 0.003; temperature at 50 gives 5000.
 */
package render.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FilterAdjusterTest {
    /**
     * Call log compared through its toString, so both the order and the float formatting count.
     */
    private final List<String> set = new ArrayList<>();

    private final FilterType adjustable = new FilterType() {
        @Override
        public void setBrightness(float v) {
            set.add("brightness " + v);
        }

        @Override
        public void setVignette(float v) {
            set.add("vignette " + v);
        }

        @Override
        public void setCrosshatchLineWidth(float v) {
            set.add("width " + v);
        }

        @Override
        public void setCrosshatchSpacing(float v) {
            set.add("spacing " + v);
        }
    };

    @Test
    public void intensityZeroToHundredSpansEachKindsRange() {
        FilterAdjuster adjuster = new FilterAdjuster(adjustable, FilterType.FilterKind.BRIGHTENESS);
        adjuster.setIntensity(0);
        adjuster.setIntensity(100);
        // Rebinding reuses the same adjuster for a new kind; later intensities go to the new
        // kind's setters.
        adjuster.bind(adjustable, FilterType.FilterKind.VIGNETTE);
        adjuster.setIntensity(0);
        adjuster.setIntensity(100);
        adjuster.bind(adjustable, FilterType.FilterKind.CROSSHATCH);
        adjuster.setIntensity(50);
        assertEquals("[brightness -0.4, brightness 0.4, vignette 0.75, vignette 0.0, width 0.03, spacing 0.003]",
                set.toString());

        final float[] kelvin = new float[1];
        // The one-argument constructor is expected to find the temperature adjustment from the
        // filter itself.
        new FilterAdjuster(new TemperatureFilter() {
            @Override
            public void setTemperature(float t) {
                kelvin[0] = t;
            }
        }).setIntensity(50);
        assertEquals(5000f, kelvin[0], 0f);
    }

    @Test
    public void aFilterWithoutAdjustmentIgnoresIntensityAndANullFilterKeepsTheBinding() {
        FilterAdjuster adjuster = new FilterAdjuster(adjustable, FilterType.FilterKind.BRIGHTENESS);
        // A null filter leaves the brightness binding in place, so intensity 100 logs brightness
        // 0.4.
        adjuster.bind(null, FilterType.FilterKind.VIGNETTE);
        adjuster.setIntensity(100);
        // SecondFilter with no kind has no adjustment; intensity 0 logs nothing.
        adjuster.bind(new SecondFilter(), null);
        adjuster.setIntensity(0);
        // No kind given for adjustable, so intensity 50 adds nothing to the log.
        new FilterAdjuster(adjustable).setIntensity(50);
        assertEquals("[brightness 0.4]", set.toString());
    }
}
