/*
 * Checks that the uploadRecord action of NativeJavaClass.InfoFromTs refuses an empty file path and
 * a path to a file that was never created, by reading the messages it logs under the tag through
 * Robolectric's ShadowLog.
 */
package com.nornedor.audio.rt.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeJavaClassTest {
    private static final String TAG = "NativeJavaClassAudioRt";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static List<String> errors() {
        return ShadowLog.getLogsForTag(TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void uploadRecordRefusesEmptyArgumentsAndMissingFile() {
        NativeJavaClass.InfoFromTs("uploadRecord", "", "x,key,token");
        NativeJavaClass.InfoFromTs("uploadRecord", new File(folder.getRoot(), "none.wav").getPath(), "x,key,token");
        // Indices 1 and 3 mean each call is expected to log two messages under the tag, with its
        // refusal second; the second call's path names a file never written to the temporary
        // folder.
        assertEquals("uploadRecord: filePath or key is empty", errors().get(1));
        assertTrue(errors().get(3).startsWith("uploadRecord: file does not exist: "));
    }
}
