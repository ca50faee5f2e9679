/*
 * Checks shared helpers the receipt code leans on: encryption round trips, the next bank login
 * number for a bank and tenant, and date parsing with whole-day counting.
 */
package kd.ebg.egf.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static kd.ebg.receipt.Fixtures.save;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.egf.common.framework.service.BankLoginConfigService;
import kd.ebg.egf.common.utils.AESUtil;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;

class EgfReplacementTest {

    @Test
    void encryptedValuesComeBackUnchanged() {
        // Encryption must be repeatable: the same plaintext gives the same stored string, and
        // unencryptedDesEncrypt with a null second argument returns the plaintext, non-ASCII
        // letters included.
        String stored = AESUtil.encrypt("sftp-pässword");
        assertNotEquals("sftp-pässword", stored);
        assertEquals(stored, AESUtil.encrypt("sftp-pässword"), "a re-encrypted value must equal the stored one");
        assertEquals("sftp-pässword", AESUtil.unencryptedDesEncrypt(stored, null));

        byte[] cert = "-----BEGIN CERTIFICATE-----".getBytes(StandardCharsets.UTF_8);
        // Certificate bytes encrypted and decrypted with the same key t1 must come back byte for
        // byte.
        assertArrayEquals(cert, DesUtil.decryptProxyCert(DesUtil.encryptProxyCert(cert, "t1"), "t1"));
    }

    @Test
    void nextBankLoginNumberFollowsTheTenantsHighestOfThatBank() {
        // Two banks: tenant egf-t1 has logins 1 and 2 of the first, tenant egf-t2 has login 4 of
        // the second.
        DynamicObject abc = save("aqap_bank", "number", "EGF_ABC", "name", "ABC");
        DynamicObject xyz = save("aqap_bank", "number", "EGF_XYZ", "name", "XYZ");
        save("aqap_bank_login", "number", "EGF_ABC-1", "group", abc, "custom_id", "egf-t1");
        save("aqap_bank_login", "number", "EGF_ABC-2", "group", abc, "custom_id", "egf-t1");
        save("aqap_bank_login", "number", "EGF_XYZ-4", "group", xyz, "custom_id", "egf-t2");

        BankLoginConfigService service = BankLoginConfigService.getInstance();
        // The expected value is the highest suffix plus one, 2 + 1 = 3; a tenant with no login of
        // that bank starts at 1, and egf-t2's 4 gives 5 regardless of egf-t1's logins.
        assertEquals(3, service.getMaxVersionValue("EGF_ABC", "egf-t1"));
        assertEquals(1, service.getMaxVersionValue("EGF_XYZ", "egf-t1"));
        assertEquals(5, service.getMaxVersionValue("EGF_XYZ", "egf-t2"));
    }

    @Test
    void statisticsDatesParseWithTrailingTimeAndCountWholeDays() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A date-only pattern applied to a string with a time part is expected to yield midnight
        // of that day.
        assertEquals(f.parse("2024-05-10 00:00:00"), DateUtil.string2Date("2024-05-10 12:30:00", "yyyy-MM-dd"));
        Date start = f.parse("2024-05-04 00:00:00");
        // Six full days plus 23:59:59 still count as 6, and reaching the following midnight makes
        // 7, so partial days are dropped.
        assertEquals(6, DateUtil.getDayDiff(start, f.parse("2024-05-10 23:59:59")));
        assertEquals(7, DateUtil.getDayDiff(start, f.parse("2024-05-11 00:00:00")));
    }
}
