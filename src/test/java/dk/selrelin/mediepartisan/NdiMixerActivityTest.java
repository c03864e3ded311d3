package dk.selrelin.mediepartisan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dk.selrelin.mediepartisan.host.Host;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NdiMixerActivityTest {
    @Before
    public void setUp() {
        Host.install();
    }

    /** Canon audio: mono is widened to stereo, 5 blocks prebuffer, 2 per tick, at most 12 queued. */
    @Test
    public void canonAudioWidensAndQueues() throws Exception {
        MixerCanonInput canon = new MixerCanonInput(null, null);
        canon.close();
        Method add = MixerCanonInput.class.getDeclaredMethod("addAudio", byte[].class, int.class);
        add.setAccessible(true);
        byte[] mono = new byte[1920 * 5 + 100];
        for (int i = 0; i < mono.length; i += 2) mono[i] = (byte) (i / 2);
        byte[] tick = new byte[7680];
        add.invoke(canon, Arrays.copyOf(mono, 1920 * 4 + 100), 1);
        canon.audio(tick);
        assertArrayEquals(new byte[7680], tick);
        add.invoke(canon, Arrays.copyOfRange(mono, 1920 * 4, 1920 * 5), 1);
        canon.audio(tick);
        for (int frame = 0; frame < 1920; frame++) {
            assertEquals((byte) frame, tick[frame * 4]);
            assertEquals((byte) frame, tick[frame * 4 + 2]);
        }
        for (int block = 0; block < 20; block++) {
            byte[] stereo = new byte[3840];
            Arrays.fill(stereo, (byte) block);
            add.invoke(canon, stereo, 2);
        }
        for (int block = 8; block < 20; block += 2) {
            canon.audio(tick);
            assertEquals(block, tick[0]);
            assertEquals(block + 1, tick[3840]);
        }
        canon.audio(tick);
        assertArrayEquals(new byte[7680], tick);
        add.invoke(canon, new byte[3840 * 4 + 10], 2);
        add.invoke(canon, new byte[] {1, 1, 1, 1}, 2);
        canon.audio(tick);
        assertArrayEquals(new byte[7680], tick);
    }
}
