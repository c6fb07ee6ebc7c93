/*
 * Checks that a FilterVo written to its JSON payload and read back keeps every setting, and how
 * fromJson handles keys that are missing or null: a missing name falls back to the id, a null
 * skipcount becomes -1, and a payload with no category yields null.
 */
package sync.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterVoTest {

    @Test
    public void filterSettingsSurviveTheirJsonPayload() throws Exception {
        FilterVo saved = new FilterVo();
        saved.setId("f12");
        saved.setName("Mojito");
        saved.setCategory(3);
        saved.setStrength(70);
        saved.setSkipCount(2);
        saved.setSyncing(true);
        saved.setShaderRes("shaders/mojito.glsl");
        saved.setColor(0xff00aa);

        // The settings are read into a fresh instance, so every value that matches must have
        // travelled through the payload string.
        FilterVo read = new FilterVo().fromJson(saved.getPayload());

        assertEquals("f12", read.getId());
        assertEquals("Mojito", read.getName());
        assertEquals(3, read.getCategory());
        assertEquals(70, read.getStrength());
        assertEquals(2, read.getSkipCount());
        assertTrue(read.isSyncing());
        assertEquals(0xff00aa, read.getColor());
        // shaderRes wins over shader in both directions
        JSONObject payload = new JSONObject(read.getPayload());
        assertEquals("shaders/mojito.glsl", payload.getString("shaderRes"));
        assertFalse(payload.has("shader"));
    }

    @Test
    public void payloadWithoutNameOrSkipCountFallsBackAndOneWithoutCategoryIsRejected() {
        FilterVo read = new FilterVo().fromJson(
                "{\"id\":\"f1\",\"category\":0,\"strength\":100,\"skipcount\":null,\"sync\":false,\"shader\":\"x\",\"color\":1}");
        assertEquals("f1", read.getName());
        assertEquals(-1, read.getSkipCount());

        // Even with id and strength present, a missing category makes fromJson return null.
        assertNull(new FilterVo().fromJson("{\"id\":\"f1\",\"strength\":100}"));
    }
}
