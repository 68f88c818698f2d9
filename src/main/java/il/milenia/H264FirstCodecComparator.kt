/*
 * Sorts codec capabilities so that any named H264, ignoring letter case, comes before other
 * codecs.
 */
package il.milenia

import org.webrtc.RtpCapabilities

internal class H264FirstCodecComparator : Comparator<RtpCapabilities.CodecCapability> {
    override fun compare(first: RtpCapabilities.CodecCapability, second: RtpCapabilities.CodecCapability) =
        compareValues(if (!first.name.equals("H264", true)) 1 else 0, if (!second.name.equals("H264", true)) 1 else 0)
}
