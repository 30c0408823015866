package ch.lordaro.mtel.voice.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class VoiceSDPMangler {

    private String TAG = this.getClass().getName();

    // Modify Video Codec bitrate
    public String setVideoBitrate(String sdpString, String bitrate) {
	String lineSeperator = "\\r?\\n";
        // Splits on LF or CRLF; the result is always rejoined with CRLF, so LF-only input comes
        // back with CRLF endings.
        List<String> lines = new LinkedList<>(Arrays.asList(sdpString.split(lineSeperator)));

        // Look for m=video line
        int mLineIndex = -1;
        int cLineIndex = -1;
        int bLineIndex = -1;
        // Only a b= line after both m=video and its first c= line is replaced; scanning stops at
        // that b= line or at the next m= line, where the video section ends. An m=video right
        // after it resets the index to that section.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("m=video")) {
                mLineIndex = i;
            } else if (line.startsWith("m=") && mLineIndex > -1) {
                break;
            } else if (line.startsWith("b=") && mLineIndex > -1 && cLineIndex > -1) {
                bLineIndex = i;
                break;
            } else if (line.startsWith("c=") && mLineIndex > -1 && cLineIndex == -1) {
                cLineIndex = i;
            }
        }

        if (mLineIndex == -1) {
            Log.d("DTag", "VoiceSDPMangler: " + "No m=video line, so can't set bitrate " + bitrate);
            return sdpString;
        }

        if (cLineIndex == -1) {
            Log.d("DTag", "VoiceSDPMangler: " + "No c= line, so can't set bitrate " + bitrate);
            return sdpString;
        }

        // Build our new line: b=AS:[bandwidth]
        String bString = "b=AS:" + bitrate;

        // Did we find b?
        if (bLineIndex != -1) {
            // Replace b line
            lines.set(bLineIndex, bString);
        }
        else {
            // Add b line after c=
            lines.add(cLineIndex + 1, bString);
        }

        // Rebuild the SDP string
        sdpString = this.join(lines.toArray(new String[0]));

        return sdpString;
    }

    // Replace the Opus fmtp line with low-bandwidth parameters
    public String setOpusLowBandwidth(String origSdp) {
	String lineSeperator = "\\r?\\n";
        int fmtpLine = -1, bundleLine = -1;
        String newFmtp = "a=fmtp:111; cbr=1; maxaveragebitrate=6000; maxplaybackrate=8000; usedtx=1";
        List<String> lines = new LinkedList<>(Arrays.asList(origSdp.split(lineSeperator)));

	for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("a=fmtp:111")) {
                fmtpLine = i;
            } else if (lines.get(i).startsWith("a=group:BUNDLE")) {
                bundleLine = i;
            }
        }

        List<String> newLines = new ArrayList<>(lines.size());
        newLines.addAll(lines);
        // Applied to a copy of the lines. Without an a=fmtp:111 line the fmtp and ptime lines are
        // left out, without an a=group:BUNDLE line the rtcp-rsize line.
        if (fmtpLine != -1) {
            newLines.set(fmtpLine, newFmtp);
        }
        // Inserting before the BUNDLE line shifts every later line down by one. The ptime insert
        // below then uses the original fmtp index; e.g. with bundle at 2 and fmtp at 20,
        // "a=ptime:60" lands at 21, just above the rewritten fmtp line rather than below it.
        if (bundleLine != -1) {
            newLines.add(bundleLine, "a=rtcp-rsize");
        }
        if (fmtpLine != -1) {
            newLines.add(fmtpLine + 1, "a=ptime:60");
        }

        return this.join(newLines.toArray(new String[0]));
    }

    /**
     * Every line, the last one included, gets a trailing CRLF; an empty array gives "".
     */
    private String join(String[] lines) {
        String newSdp = "";
        for (String l : lines) {
            newSdp += l + "\r\n";
        }
        return newSdp;
    }
}
