package nl.brimevo.launcher;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

/**
 * Getunneld afspelen: of het aanstaat en of het toestel het kan.
 */
final class Tunneling {

	/** De sleutel van de voorkeur. */
	static final String SLEUTEL = "tunneling";

	private Tunneling() {}

	/**
	 * Aan als de voorkeur aanstaat en het toestel het kan.
	 */
	static boolean aan(Context ctx) {
		// The preference is checked first, so the codec list is scanned only when it is on.
		return Voorkeur.aan(ctx, SLEUTEL, false) && kan();
	}

	/**
	 * Of er een AVC-decoder is die getunneld afspelen ondersteunt.
	 */
	static boolean kan() {
		try {
			// ALL_CODECS also includes codecs that are only meant for tunneling or other special
			// uses.
			for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
				if (codec.isEncoder()) continue; // alleen decoders
				for (String soort : codec.getSupportedTypes()) {
					if (!"video/avc".equals(soort)) continue;
					MediaCodecInfo.CodecCapabilities mogelijk = codec.getCapabilitiesForType(soort);
					// One AVC decoder with this feature is enough. Encoders and other types are
					// never checked.
					if (mogelijk.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
						return true;
					}
				}
			}
		} catch (Throwable e) {
			// Any failure while reading the codec list counts as no support.
			Log.w("player", "tunneling: de codec-lijst is niet te lezen", e);
		}
		return false;
	}
}
