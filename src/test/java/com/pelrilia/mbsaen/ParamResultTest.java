/*
 * Checks how Param reads Unity's JSON arguments and how Result builds its success and error
 * replies.
 */
package com.pelrilia.mbsaen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON forms the glue exchanges with Unity. */
@RunWith(RobolectricTestRunner.class)
public class ParamResultTest {
    @Test
    public void paramReadsJsonAndBadJsonGivesAnEmptyObject() {
        Param param = new Param("{\"productId\":\"gem_100\",\"count\":3}");
        assertEquals("gem_100", param.getString("productId"));
        assertEquals(3, param.getInt("count"));

        Param bad = new Param("{not json");
        // Malformed JSON does not throw; Param falls back to an empty object, so lookups find
        // nothing.
        assertEquals("{}", bad.toString());
        assertFalse(bad.hasMember("productId"));
    }

    @Test
    public void resultHasASuccessFormAndAnErrorFormThatAlwaysCarriesAMessage() {
        Result ok = new Result();
        assertTrue(ok.isSuccess());
        assertFalse(ok.hasMember("errorCode"));

        Result error = new Result(42, null);
        assertFalse(error.isSuccess());
        assertEquals(42, error.getErrorCode());
        // A null message is stored as an empty string, so the error form always has errorMessage.
        assertEquals("", error.getString("errorMessage"));
    }
}
