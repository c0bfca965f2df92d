/*
 * Checks the SDK's data helpers directly, without a game: MRGSArchive round trips of MRGSMap and
 * MRGSList, MRGSJson parsing and writing, form encoding by MRGS.formatForHTTP, the encode and
 * decode pair, and the on/off switch of MRGSLog's buffer.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data layer the SDK's records and requests rest on: archive, JSON, log buffer. */
@RunWith(RobolectricTestRunner.class)
public class MRGSDataTest {
    @Test
    public void archiveRoundTripKeepsNestedValues() {
        MRGSList list = new MRGSList();
        list.add("a");
        list.add(7);
        MRGSMap root = new MRGSMap().addWithKeysAndObjects("name", "user", "count", 3,
                "ok", true, "items", list, "bytes", new byte[] {1, 2}, "child", new MRGSMap("x", 2.5));

        // Values come back with their types kept: 3 stays an Integer, 2.5 stays a Double, and the
        // byte array survives. That is why the equality checks work directly.
        MRGSMap back = (MRGSMap) MRGSArchive.unarchiveObjectWithData(MRGSArchive.archivedDataWithRootObject(root));

        assertEquals("user", back.get("name"));
        assertEquals(3, back.get("count"));
        assertEquals(true, back.get("ok"));
        assertEquals(list, back.get("items"));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) back.get("bytes"));
        assertEquals(2.5, ((MRGSMap) back.get("child")).get("x"));
    }

    @Test
    public void archiveSkipsAnEmptyKeyWithItsValueAndKeepsNullsAndWideCharacters() {
        MRGSList list = new MRGSList();
        list.add(null);
        list.add('\u0416');
        MRGSMap root = new MRGSMap().addWithKeysAndObjects("", "unnamed", "name", "user", "items", list);

        MRGSMap back = (MRGSMap) MRGSArchive.unarchiveObjectWithData(MRGSArchive.archivedDataWithRootObject(root));

        // The entry under the empty key is dropped with its value. The null list element and the
        // character outside Latin-1 come back unchanged.
        assertEquals(new MRGSMap().addWithKeysAndObjects("name", "user", "items", list), back);
    }

    @Test
    public void jsonGivesMapsListsAndWholeNumbersAndBack() {
        MRGSMap map = MRGSJson.mapWithString("{\"response\":{\"firstPaymentUser\":1,\"codes\":[\"A\",{\"b\":null}]},\"big\":12345678901}");

        MRGSMap response = (MRGSMap) map.get("response");
        // get with a default returns the stored value if present and the default otherwise. The
        // JSON 1 parses to an Integer, while 12345678901, too large for an int, parses to a Long.
        assertEquals(1, (int) (Integer) response.get("firstPaymentUser", 0));
        assertEquals(0, response.get("missing", 0));
        MRGSList codes = (MRGSList) response.get("codes");
        assertEquals("A", codes.get(0));
        assertTrue(((MRGSMap) codes.get(1)).containsKey("b"));
        assertEquals(12345678901L, map.get("big"));
        assertEquals(map, MRGSJson.mapWithString(map.asJsonString()));
        assertEquals(codes, MRGSJson.listWithString(MRGSJson.stringWithList(codes)));
        assertNull(MRGSJson.mapWithString("<html>"));
    }

    @Test
    public void formatForHttpSortsFlattensNestedMapsAndDropsLists() {
        MRGSMap user = new MRGSMap("userId", "a b").addObject("slot", 1);
        MRGSMap map = new MRGSMap("user", user).addObject("Action", "userLogin").addObject("codes", new MRGSList());

        // Keys come out sorted, so "Action" comes first because upper case orders before lower
        // case. The nested map becomes user[slot] and user[userId], the space is encoded as +, and
        // the empty list adds nothing.
        assertEquals("Action=userLogin&user[slot]=1&user[userId]=a+b", MRGS.formatForHTTP(map, null));
    }

    @Test
    public void encodedRecordDecodesAgain() {
        byte[] record = MRGSArchive.archivedDataWithRootObject(new MRGSMap("userId", "player"));
        byte[] key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes();

        byte[] encoded = MRGS.encode(record, key);
        // The encoded output is a multiple of 16 bytes long, and decoding it with the same key
        // gives back the archived record.
        assertEquals(0, encoded.length % 16);
        assertEquals("player", ((MRGSMap) MRGSArchive.unarchiveObjectWithData(MRGS.decode(encoded, key))).get("userId"));
    }

    @Test
    public void logBufferCollectsOnlyWhileEnabled() {
        MRGSLogBuffer buffer = MRGSLog.getLogBuffer();
        // Reading the log string empties the buffer, as the last assertion shows, so lines from
        // earlier tests cannot affect the check.
        buffer.getLogString();
        MRGSLog.v("before");
        buffer.setEnabled(true);
        MRGSLog.error("collected");
        buffer.setEnabled(false);

        String log = buffer.getLogString();
        assertTrue(log, log.contains("collected") && !log.contains("before"));
        assertEquals("", buffer.getLogString());
    }
}
