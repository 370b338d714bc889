/**
 * Compression settings; the fields are plain ints with no checks.
 */
class TELPCONFIG 
{
    int mzip_compression_ratio;
    int key_frames;
    int var_bitrate;
    int reserved;
}
