package jp.ne.gallenor.got.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The GPS tag exchange as BluetoothService frames it: the encrypted IMEI request, its REQUEST_START
 * header and 20-byte chunks, and the encrypted response whose head.msg carries the tag's IMEI.
 */
@RunWith(RobolectricTestRunner.class)
public class BleMessageTest {

    private static final int MTU = 20;

    @Test
    public void requestIsHeaderedChunkedAndDecryptsBackToTheImeiMessage() {
        String json = BuildJsonData.buildImeiData("123456");
        String encrypted = AES256.encrypt(json);

        // REQUEST_START: length of the encrypted text, version 1, last six characters of the name
        byte[] header = ToolUtils.byteMerger(ToolUtils.int2bytes(encrypted.length()), new byte[]{0x01},
                "123456".getBytes(StandardCharsets.UTF_8));
        assertEquals(11, header.length);
        assertEquals(encrypted.length(), ToolUtils.bytes2int(ToolUtils.subBytes(header, 0, 4)));
        assertEquals(0x01, header[4]);

        // REQUEST_DATA: MTU-sized slices, the last one shorter, rejoin into the encrypted text
        byte[] data = encrypted.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (int begin = 0; begin < data.length; begin += MTU) {
            byte[] chunk = ToolUtils.subBytes(data, begin, Math.min(MTU, data.length - begin));
            received.write(chunk, 0, chunk.length);
        }
        assertArrayEquals(data, received.toByteArray());

        Response request = new Gson().fromJson(AES256.decrypt(received.toString()), Response.class);
        assertEquals(1001, request.getHead().getCode());
        assertEquals(1, request.getHead().getType());
        assertEquals("123456", request.getHead().getMsg());
    }

    @Test
    public void responseRoundTripsThroughAesWithAFreshIv() {
        Head head = new Head();
        head.setCode(1001);
        head.setType(3);
        head.setMsg("861234567890123");
        Response response = new Response();
        response.setHead(head);
        String plain = new Gson().toJson(response);

        String first = AES256.encrypt(plain);
        String second = AES256.encrypt(plain);
        assertNotEquals(first, second);

        Response read = new Gson().fromJson(AES256.decrypt(first), Response.class);
        assertEquals("861234567890123", read.getHead().getMsg());
        assertEquals(plain, AES256.decrypt(second));
    }
}
