/**
 * Holds four decoder settings copied from header bytes 44–47 for Configure.
 */
class CONFIG 
{
	int mzip_compression_ratio;
	int key_frames;
	int var_bitrate;
	int reserved;
}
