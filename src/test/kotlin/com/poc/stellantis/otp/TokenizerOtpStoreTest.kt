/*
 * Covers Tokenizer and OtpStore. Tokenizer hands out separator-delimited fields in order, either
 * as strings or parsed as hex. OtpClient state saved under an id must load back with the counter
 * it had at save time.
 */
package com.poc.stellantis.otp

import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TokenizerOtpStoreTest {

    @Test fun tokenizerFieldsAndHex() {
        // Fields are OK, outil, an empty one between two separators, ff, zz, 1A; hex reads give
        // 255, 0 for the invalid zz, then 26, and an exhausted tokenizer yields "" and 0.
        val t = Tokenizer("OK&&outil&&&&ff&&zz&&1A")
        assertEquals(listOf("OK", "outil", ""), List(3) { t.nextToken() })
        assertEquals(255L, t.nextHexLong())
        assertEquals(0L, t.nextHexLong())  // « zz » invalide
        assertEquals(26L, t.nextHexLong())
        assertEquals("", t.nextToken())  // épuisé
        assertEquals(0L, t.nextHexLong())
        // With "|" as separator, "&&" stays inside a field and the trailing separator yields one
        // last empty field.
        val custom = Tokenizer("a|b&&c|", "|")
        assertEquals(listOf("a", "b&&c", ""), List(3) { custom.nextToken() })
    }

    /**
     * reference and original load the same state; original advances once to counter 6 before
     * saving. The restored client must serialize with counter 6, and its next code must equal
     * reference's second code, which shows the counter position survived.
     */
    @Test fun otpStateSurvivesSaveAndLoad() {
        val app = RuntimeEnvironment.getApplication()
        val state = JSONObject().put("activationId", "act-1").put("key", "00112233445566778899aabbccddeeff").put("counter", 5)
        val reference = OtpClient().apply { loadJson(state) }
        val original = OtpClient().apply { loadJson(state) }
        original.generateOtpCode()  // le compteur avance à 6 avant la sauvegarde
        OtpStore.save(app, "C1", original)

        val restored = OtpStore.load(app, "C1")!!
        assertEquals(JSONObject(state.toString()).put("counter", 6).toString(), restored.toJson().toString())
        val first = reference.generateOtpCode()
        val second = reference.generateOtpCode()
        assertNotEquals(first, second)
        assertEquals(second, restored.generateOtpCode())

        // An unknown id, or a stored file lacking key and counter, must load as null.
        assertNull(OtpStore.load(app, "C2"))
        File(app.filesDir, "otp_C1.json").writeText("{\"activationId\":\"x\"}")
        assertNull(OtpStore.load(app, "C1"))
    }
}
