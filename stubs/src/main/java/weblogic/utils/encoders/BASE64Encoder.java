// Stand-in for the host server's Base64 encoder (weblogic.utils.encoders).
package weblogic.utils.encoders;

import java.util.Base64;

public class BASE64Encoder {
	/** Standard Base64 with padding and no line breaks. */
	public String encodeBuffer(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
