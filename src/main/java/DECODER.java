/**
 * Decodes a compressed audio file into PCM and writes the result to the parent's output file. The
 * constructor must run first: it reads the channel count and sample rate from the parent's header
 * and, for 11025 Hz input, builds and initializes a CONVERTER. start() then opens the source,
 * reads its size and settings from the header, and feeds MUZIP_DECODER one block at a time. Blocks
 * carry a length prefix when key frames are on; otherwise unconsumed bytes are kept and the buffer
 * is refilled around them. A final loop drains the decoder. Output from 11025 Hz input passes
 * through convert_audio, and output before the start offset is decoded but dropped.
 */
class DECODER
{

	final int HISTORY_SIZE=8;
	final int SIZE_F=512;

        final int D_WAV_BUF_LENGTH=7680;
        final int D_DAT_BUF_LENGTH=2560;

        byte Dat_Buf[ ] = new byte[ D_DAT_BUF_LENGTH ];
        byte bWav_Buf[ ] = new byte[ D_WAV_BUF_LENGTH ];
        byte auWav_Buf[] = new byte[ D_WAV_BUF_LENGTH/2 ]; //Audio buffer
        byte Wav_Buf[ ] = new byte[ D_WAV_BUF_LENGTH ];
	boolean done = false;

	byte header[] = null;
	long firsts = 0, seconds = 0;
	float syn_time = 0;
	int read_len;
	int dwSrcSize;
	int dwSrcUnproc;
	int dwRem, len, ret_code, RLn, Ln;
	boolean EndOfData;
	int tlp_file_len = 0;
	int curr_sample = 0;
	boolean keyframe_req;
	/**
	 * One-element arrays let Decode take flags and hand back the source bytes it consumed and the
	 * output bytes it produced.
	 */
	int DecodeFlags[] = new int[2], SrcLength[] = new int[2], DstLength[] = new int[2];

	int synt_start = 0;

	MUZIP_DECODER muzip = null;
        CONVERTER cnv = null;
	v_file fptlp = null, fpdat = null;

	int n_of_channels = 0; // Number of channels; 1 - mono, 2 - stereo
	int SamplesPerSec = 0; // Sampling rate
	boolean conv_to_8KHz = true;
	boolean make_wav = true;

	MuzipNS parent = null;

/**
 * Works in place on org_length bytes of little-endian 16-bit PCM and returns the new byte count.
 * It resamples through cnv when to8KHz is set, then packs each sample into one byte unless pcm16
 * is set.
 */
private int convert_audio (CONVERTER cnv, int org_length, boolean to8KHz, boolean pcm16,
		     byte[] bBuf, int nofchannels)
{
	int i, j, ex, len;
	int h, tmp, sig;
	float f;
	int length = org_length;
	short Buf[] = new short[org_length>>1];

	if ( to8KHz ) {
		len = org_length >> 1;
		for ( i = 0, j = 0; i < len; i++) {
			Buf[i] = (short) (bBuf[j++] & 0xFF);
			Buf[i] |= (short) (bBuf[j++]<<8);
		}
		len = cnv.Convert(nofchannels, len, Buf);
		for ( i = 0, j = 0; i < len; i++) {
			bBuf[j++] = (byte) (Buf[i] & 0xFF);
			bBuf[j++] = (byte) ((Buf[i]>>8) & 0xFF);
		}
		length = len << 1;
	}

	if ( !pcm16 ) {
		length >>= 1;
		for (i = 0, j = 0; i < length; i++) {
			tmp = bBuf[j++] & 0xFF;
			// The high byte is sign-extended, so tmp holds the signed sample.
			tmp |= bBuf[j++]<<8;
			sig = ( tmp < 0 ) ? -1 : 1;
			tmp = Math.min(Math.abs(tmp), 32635);
			tmp += 132;
			f = tmp;
			ex = 0;
			h = tmp;
			// ex becomes the bit length of the biased magnitude and f its fraction in [0.5, 1),
			// since tmp is at least 132.
			while (h != 0) {
				ex++;
				h >>= 1;
			}
			f /= 1 << ex;
			// Sample 0 gives tmp 132, ex 8 and f 0.515625, so 64-128-16+335 = 255. Writing bBuf[i]
			// in place works because i trails the read index j.
			bBuf[i] = (byte) (( (64 * sig) - (16 * ex) - (int)( f * 32.0f) + 335 ) & 0xFF);
		}
	
	}
	return ( length );
}

DECODER(MuzipNS par)
{

	parent = par;

	header = parent.header;

	muzip = new MUZIP_DECODER(header[22]);

	n_of_channels = header[22];
	// The sample rate is little-endian in bytes 24–27, so the loop starts from the most
	// significant byte.
	for ( int i = 27; i > 23; i-- )
		SamplesPerSec = (SamplesPerSec<<8)|(header[i] & 0xFF);

	if ( SamplesPerSec == 11025 ) {
		cnv = new CONVERTER(n_of_channels, SamplesPerSec, (D_WAV_BUF_LENGTH/2));
		cnv.Init();
	}
}

public void start()
{
	int i;
	CONFIG telp_configuration;

	try {
		fpdat = new v_file(parent.codeBase, parent.FileName, parent);
		fpdat.read(header, 0, header.length);
	} catch (Exception e) {
		System.err.println ("Error .dat fopen : " + e.toString());
		System.exit(1);
	}
	fptlp = parent.fptlp;

	muzip.Init();

	muzip.Codec_Name = "";
	for ( i = 36; header[i] != 0; i++ )
		muzip.Codec_Name += (char) header[i];
	dwSrcSize = 0;
	// The size is little-endian in bytes 56–59. Halving here and doubling at dwSrcUnproc rounds an
	// odd size down, so 5001 becomes 5000.
	for ( i = 0; i < 4; i++ ) {
		dwSrcSize = ( dwSrcSize << 8) + (header[59-i] & 0xff);
	}
	dwSrcSize >>= 1;

	telp_configuration = new CONFIG();

	/* Configuration parameters are stored in the header. */
	telp_configuration.mzip_compression_ratio = header[44];
	telp_configuration.key_frames             = header[45];
	telp_configuration.var_bitrate            = header[46];
	telp_configuration.reserved               = header[47];
	ret_code = muzip.Configure (telp_configuration);
	
	if (ret_code != MUZIP06.ERR_NOERR) {
		System.out.println ("\nMUZIP configuration failed\n");
		System.exit(1);
	}

	// This is compared with curr_sample, which counts output bytes. For example, startTime 3 gives
	// 48.
	synt_start = fptlp.startTime * 8 * 2;

	dwSrcUnproc = dwSrcSize * 2;
	dwRem = 0;
	len=0;

	if (muzip.Reset() == MUZIP06.ERR_NOTINIT) { 
		System.out.println ("\nmuzip is not initialized\n");
		System.exit(1);
	}
	
	firsts = System.currentTimeMillis();

	RLn = D_DAT_BUF_LENGTH;
	EndOfData = false; 
	tlp_file_len = 0; 
	curr_sample = 0; 

	for (keyframe_req = true, DecodeFlags[0] = 0;;) {
		// Each block is preceded by a 4-byte little-endian length. A short or failed read gives 0,
		// and the value is clamped to 0..D_DAT_BUF_LENGTH.
		if ( telp_configuration.key_frames != 0 ) {
			byte buf[] = new byte[4];
			try {
				if ( fpdat.read(buf, 0, buf.length) != 4)
					for ( i = 0; i < 4; i++ )
						buf[i] = 0;
			} catch (Exception e) {
				for ( i = 0; i < 4; i++ )
					buf[i] = 0;
			}
			for (i = 0, Ln = 0; i < 4; i++) {
				Ln = (Ln << 8) + (buf[3-i] & 0xff);
			}
			dwRem = 0;
			if ( Ln < 0 )
				Ln = 0;
			else if ( Ln > D_DAT_BUF_LENGTH )
				Ln = D_DAT_BUF_LENGTH;
		} else 
			Ln = D_DAT_BUF_LENGTH - dwRem;

		// Without key frames, Ln fills only the space after the dwRem bytes carried over from the
		// last block.
		try {
			if ((read_len = fpdat.read(Dat_Buf, dwRem, Ln)) < 0) read_len = 0;
		} catch (Exception e) { System.out.println("Error reading "); System.exit(1);} 

		RLn = read_len + dwRem;
		SrcLength[0] = RLn;
		DstLength[0] = D_WAV_BUF_LENGTH;

		DecodeFlags[0] = 0;

		// The block is flagged as the last once the remaining source fits in one buffer.
		if (dwSrcUnproc <= D_DAT_BUF_LENGTH) {
			EndOfData=true;
			DecodeFlags[0] |= MUZIP06.DECODE_LASTBLOCK;
		} else {
			EndOfData=false;
			DecodeFlags[0] &= ~MUZIP06.DECODE_LASTBLOCK;
		}

		// While output has not passed synt_start, the decoder is told to skip ahead to the next
		// key frame.
		if ((telp_configuration.key_frames != 0) &&
			(curr_sample <= synt_start) &&
			(synt_start != 0)) 
		{
			DecodeFlags[0] |= MUZIP06.DECODE_SKIP_TO_NEXT_KEY;
		}
		
		muzip.Decode (Dat_Buf, SrcLength, Wav_Buf, DstLength, DecodeFlags);

		if (DstLength[0] != 0) {
			// len counts samples before resampling, so tlp_file_len tracks samples at the decoded
			// rate.
			int len = DstLength[0] >> 1;
		
			if ( SamplesPerSec == 11025 ) {
				DstLength[0] = convert_audio(cnv, DstLength[0], conv_to_8KHz, make_wav, Wav_Buf, n_of_channels);
			}
		
			int write_len;
			// Output before synt_start is discarded, but curr_sample still advances.
			if ( curr_sample < synt_start ) write_len = 0;
			else write_len = DstLength[0]; 

			try {
				fptlp.write(Wav_Buf, 0, write_len);
			} catch (Exception e) {
				System.out.println("Error writing "); System.exit(1);
			}

			tlp_file_len += len;
			curr_sample += DstLength[0];
		}

		if (telp_configuration.key_frames == 0) {
			// After Decode, SrcLength[0] holds the bytes it consumed. The unconsumed tail moves to
			// the front of the buffer for the next read.
			dwRem = RLn - SrcLength[0];
			for (i = 0; i < dwRem; i++)
				Dat_Buf[i] = Dat_Buf[RLn - dwRem + i];
		} else {
			dwRem = 0;
		}
		// Only the bytes actually consumed are subtracted from the remaining source.
		dwSrcUnproc = dwSrcUnproc - (RLn - dwRem);
		// A file that ends short of its header's size ends the loop when nothing more is taken.
		if ( dwSrcUnproc == 0 || RLn == dwRem )
			break;
	}

	// Calls Decode with empty input to drain buffered output until a call yields nothing. None of
	// this output is skipped.
	for ( ;; ) {
		DstLength[0] = D_WAV_BUF_LENGTH;
		SrcLength[0] = 0;
			
		DecodeFlags[0] = MUZIP06.DECODE_LASTBLOCK;
		muzip.Decode (Dat_Buf, SrcLength, Wav_Buf, DstLength, DecodeFlags);

		if (DstLength[0] != 0) {
			int len = DstLength[0] >> 1;

			if ( SamplesPerSec == 11025 ) { 
				DstLength[0] = convert_audio(cnv, DstLength[0], conv_to_8KHz, make_wav, Wav_Buf, n_of_channels);
			}

			try {
				fptlp.write(Wav_Buf, 0, DstLength[0]);
			} catch (Exception e) {
				System.out.println("Error writing "); System.exit(1);
			}

			tlp_file_len += len;
		}

		if (DstLength[0] == 0) break;
	}
        seconds = System.currentTimeMillis();
	syn_time = ((seconds-firsts)/1000.0f);
	System.out.println("decoding time: "+syn_time);

	try { fpdat.close(); } catch (Exception e) { ; }
	try {
		fptlp.close();
	} catch (Exception e) {
		System.out.println("Error writing "); System.exit(1);
	}
}
}
