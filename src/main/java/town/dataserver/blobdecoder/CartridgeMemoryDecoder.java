package town.dataserver.blobdecoder;

/**
 * Decoder for LTO-1 dumps and for dumps that no other decoder claims;
 * it alone keeps the cartridge memory entries (tag 0x06).
 */
public class CartridgeMemoryDecoder extends BaseDumpDecoder {
	/**
	 * Adds nothing to BaseDumpDecoder; every hook keeps its default.
	 */
	CartridgeMemoryDecoder(Blob b) {
		super(b);
	}
}
