/**
 * Decodes a compressed audio stream frame by frame into interleaved 16-bit little-endian PCM. Init
 * builds the lookup tables and calls Reset, Configure matches Codec_Name and loads per-bitrate
 * parameters, and Decode then runs each frame through one pipeline. That pipeline reads a header
 * byte, copies each channel's payload into packed_frame, and pulls fields from it through getdata.
 * Enumerative-coded index sets become spectral positions, magnitudes and signs, which the
 * DCT-IV/FFT path turns into overlapped time blocks. A three-band wavelet split lets trellis-coded
 * detail be added before resynthesis and optional resampling. Nearly all working data lives in
 * shared fields, so channels and frames must be decoded strictly in sequence.
 */
class  MUZIP_DECODER extends MUZIP06{
	/**
	 * Compared in Configure against the first four Possible_codec entries, so it must be assigned
	 * before Configure is called.
	 */
	public String 		Codec_Name;
	/**
	 * Private copy of the caller's settings; Decode and Change_Bitrate overwrite
	 * mzip_compression_ratio with each frame's bitrate code.
	 */
	private CONFIG		config = new CONFIG();
	/**
	 * Index of the matching Possible_codec entry, or -1 when Configure finds no match.
	 */
	private int			Codec_type;
	/**
	 * Set only by Init; every public entry point returns ERR_NOTINIT while it is false.
	 */
	private boolean		bMuzipInit;
	/**
	 * Set by Reset and cleared by the next Decode, which then drops the first half frame of
	 * output.
	 */
	private boolean 	bMuzipFirstCall;
	/**
	 * Two prebuilt trellises; set_ctp06_parameters points curr_trl at one of them, and Init fills
	 * their derived tables through TrellisInit.
	 */
	private TRELLIS 	t5_trellis = new TRELLIS(4,4,4,2,2,t5_pr,t5_symbols);
	private TRELLIS 	t6_trellis = new TRELLIS(4,2,4,2,1,t6_pr,t6_symbols);
	/**
	 * Replaced by a reference to t5_trellis or t6_trellis once a bitrate is selected.
	 */
	private TRELLIS 	curr_trl = new TRELLIS();
	/**
	 * Binomial coefficients C(n,m) for n below 32 and m up to n/2, stored row after row; 272 of
	 * the 300 slots are used.
	 */
	private int		 	binc_code[] = new int [300];
	/**
	 * Start offset of row n inside binc_code.
	 */
	private int			binc_codeind[] = new int[32];
	/**
	 * Bit length of each binc_code entry, which is the width of the enumerative code read for that
	 * (n,m).
	 */
	private int		 	binc_bits[] = new int [300];
	private int			binc_bitsind[] = new int[32];
	/**
	 * Remaining enumerative code value; enum_decode_32 subtracts one coefficient per decoded
	 * position.
	 */
	private int code32;
	private int C32;
	private int end_of_synt;
	private int cosine[] = new int[64];
	private int cos_plus_sin[] = new int[64];
	private int cos_minus_sin[] = new int[64];
	/**
	 * Index table filled from a string in Init; fft128i uses it to step the twiddle index, and
	 * c_fft_exch uses it to step the reversed counter.
	 */
	private int nwtab[] = new int[64];
	private int ik1real[] = new int[128];
	private int ik1imag[] = new int[128];
	private int ik2real[] = new int[128];
	private int ik2imag[] = new int[128];
	private int bitrate_flag;
	private int key_frame_flag;
	private int last_frame_flag;
	private int skip_frame;
	private int skip_frame_flag;
	private int not_overlap_flag;
	private int stereo_flag;
	/**
	 * Bit-reader state: the current byte, and how many of its bits are used; 8 forces a fresh byte
	 * on the next read.
	 */
	private int wword, workbit;
	/**
	 * prev_bitrate is -1 after Reset, so the first header always triggers Change_Bitrate.
	 */
	private int prev_bitrate, curr_bitrate, cur_bit;
	private int curi_last, curd_last;
	private int curi_last_left, curi_last_right;
	private int curd_last_left, curd_last_right;
	private	int history_synt1[] = new int[HISTORY_SIZE];
	private	int history_synt2[] = new int[HISTORY_SIZE];
	/**
	 * These buffers hold FRAME06 plus HFRAME06 samples, so that the second block's tail can wait
	 * past FRAME06 for the next frame's overlap.
	 */
	private	int src_audio_left[] = new int[FRAME06+HFRAME06];
	private	int src_audio_rght[] = new int[FRAME06+HFRAME06];
	private	int syn_audio_left[] = new int[FRAME06+HFRAME06];
	private	int syn_audio_rght[] = new int[FRAME06+HFRAME06];
	private	int upsampling_state_left[] = new int[UPH_LENGTH];
	private	int upsampling_state_rght[] = new int[UPH_LENGTH];
	private	int downsampling_state_left[] = new int[DH_LENGTH];
	private	int downsampling_state_rght[] = new int[DH_LENGTH];
	/**
	 * Number of spectral positions assigned to each quantizer level, copied per bitrate; the last
	 * entry is completed in Init.
	 */
	private int composition[] = new int[12];
	/**
	 * N_OF_FRQ counts coded frequencies, and N_OF_FRQ2 counts their real and imaginary parts.
	 */
	private short N_OF_FRQ, N_OF_FRQ2;
	private int Q_M, sframe_up_coeff, sframe_down_coeff;
	/**
	 * Bit budget per channel and byte length of a full-size channel payload.
	 */
	private int pbits_limit, pbyts_limit; 
	/**
	 * FRAME06UPPED is the output samples per channel per frame after resampling; EncSrcLimit is
	 * the free output space Decode requires before it decodes a frame.
	 */
	private int FRAME06UPPED, HFRAME06UPPED, EncSrcLimit, EncDstLimit;
	private int DecSrcLimit, DecDstLimit; 
	private int n_of_chann, LOG2FRQ2, H_F;
	/**
	 * Bit cost of the trellis data for bands w00, w01 and w1, computed in set_ctp06_parameters.
	 */
	private int va_bits[] = new int[3];
	private boolean skip_hist;
	/**
	 * Decode's counters: output capacity and output produced, both in 16-bit samples, then input
	 * size and input consumed, both in bytes.
	 */
	private int ibWaveSize;
	private int ibWaveCntr;
	private int ibDataSize;
	private int ibDataCntr;
	private boolean fdwEOF;
	private int databyte_num;
	private boolean atEOF;
	/**
	 * Per-channel payloads; the active one is copied into packed_frame, and getdata yields zero
	 * bits beyond the array's end.
	 */
	private byte[] packed_frame_left = new byte[MAXBYTS08+100];
	private byte[] packed_frame_right = new byte[MAXBYTS08+100];
	private byte[] packed_frame = new byte[MAXBYTS08+100];
	private short ctp06_header;
	private int[] ctp06_add_length = new int[2];
	/**
	 * Flags for which of the three trellis bands are present in the current channel.
	 */
	private int[] va_maybeused= new int[3];
	/**
	 * Bits consumed so far in the current channel; check_bit_reserve06 subtracts it from the
	 * budget.
	 */
	private int pbits_counter;
	/**
	 * getdata reads data_len bits into data; left and right are the halves get_ec_32 joins.
	 */
	private int left, right, data_len, data;
	private int frame_scaling;
	private int[] transform_scaling = new int[2];
	/**
	 * Membership vector (0 or 1 per position) written by enum_decode_32 and read by
	 * convert_to_index; callers zero it before each decode.
	 */
	private byte[] bin_vect = new byte[257]; 
	/**
	 * Per-part length, weight, code value and code widths filled by get_ec_seq_06, at most 10
	 * parts.
	 */
	private int n_parts, ec_seq_n[] = new int[10], ec_seq_m[] = new int[10];
	private int ec_seq_ecode[] = new int[10];
	private int ec_seq_m_bits[] = new int[10];
	private int ec_seq_ecode_bits[] = new int[10];
	/**
	 * Ascending bin numbers of the coded frequencies.
	 */
	private int[] ord_frqX = new int[N_OF_FRQM], ord_frqY = new int[N_OF_FRQM];
	/**
	 * Sign per entry of x_reim; 1 means negative.
	 */
	private byte[] Xsign = new byte[170], Ysign = new byte[170];
	private int[] n_att = new int[2];
	private int[] n_quantsX = new int[16];
	private int[] n_quantsY = new int[16];
	private int s_d_cnt;
	private int data_cur_bit;
	private int cs_beg, cs_end, cs_len, end;
	private int[] comp_seq = new int[170];
	private int ltemp, ltemp1;
	/**
	 * Magnitude for each real/imaginary position, indexed by comp_seq values.
	 */
	private int[] x_reim = new int[170];
	private int[] y_reim = new int[170];
	private int out_frame[] = new int[1024];
	private int pbits_resrv;
	private boolean add_freqs_flag;
	/**
	 * Refinement values added to the main spectrum when spare bits allow.
	 */
	private int[] XRe = new int[257];
	private int[] XIm = new int[257];
	private int[] frameRe = new int[513];
	private int[] frameIm = new int[513];
	private int chann_cnt;
	private int[] x_odct = new int[FRAME06];
	private int[] real_dct = new int[QFRAME06];
	private int[] imag_dct = new int[QFRAME06];
	private int[] e0 = new int[256];
	private int[] e1 = new int[256];
	/**
	 * Shared scratch for the filter bank, recr and upsampling_output; none of these may keep data
	 * in it across calls.
	 */
	private int[] wavelet_buffer = new int[576]; 
	private int[] w00 = new int[128];
	private int[] w01 = new int[128]; 
	private int[] le0 = new int[1];
	private int[] le = new int[1];
	private int[] w0 = new int[256];
	private int[] w1 = new int[256];
	/**
	 * Final trellis state and gain index of the part add_trellis is reading.
	 */
	private int trl_fin_state,trl_gain_index;
	private int[] trl_path = new int[256]; 
	private int[] e00 = new int[128];
	private int[] e01 = new int[128];
	private int[] sframe_out_left= new int[1024];
	private int[] sframe_out_rght = new int[1024];  
	/**
	 * 40 samples of resampler history per channel, at the offsets in us_state_l_r chosen by
	 * chann_cnt.
	 */
	private int[] us_state_left = new int[80];
	private int[] us_state_l_r = {0, 40};
	
	
	/**
	 * Counts the bits needed to hold a positive n by shifting until zero, e.g. 8 gives 4 and 1
	 * gives 1; 0 also returns 1.
	 */
	short binlog(short n)			     
	{
		short  w = 1;   
		while ((n >>= 1) != 0) w++;
		return(w);                    
	}  

	/**
	 * Turns the ranks in comp_seq into absolute positions, then appends the unused positions as
	 * the implicit last group. Group k+1 was coded as ranks among the positions left after groups
	 * 0..k, so groups are undone from Q_M-3 down to 0. Each value of group k increments every
	 * later value not below it. Example: N_OF_FRQ2 6, composition {2,1,3}, group 0 = {1,4}, group
	 * 1 rank 2. n=1 lifts 2 to 3, and n=4 leaves 3, giving 3. The remainder 0,2,5 is then
	 * appended. Needs Q_M of at least 3.
	 */
	final void inc_for_save_bits()
	{
		int i, j, k, n, jj1, jj2, end;

		// cs_end starts at the last explicit group, cs_beg at the group before it, and cs_len ends
		// the explicit groups.
		cs_end = N_OF_FRQ2 - composition[Q_M-1] - composition[Q_M-2];
		cs_beg = cs_end - composition[Q_M-3];
		cs_len = N_OF_FRQ2 - composition[Q_M-1];

		for (k=Q_M-3; k >= 0 ; k--)
		{
			for (i=0, end = composition[k]; i<end; i++)
			{
				n = comp_seq[cs_beg + i];	/* increment all following elements that are not below n */
				for (jj1 = cs_end; jj1 < cs_len; jj1++)
					if (n <= comp_seq[jj1] ) comp_seq[jj1] = comp_seq[jj1] + 1;
			}
			cs_end = cs_beg;
			if (k != 0) cs_beg -= composition[k-1];
		}
		// Marks every explicitly assigned position, so the unassigned ones can be listed in
		// ascending order.
		for (j=0 ; j<257; j++) bin_vect[j] = 0;
		for (i=0; i<cs_len ; i++) bin_vect[comp_seq[i]] = 1;
			jj2 = cs_len;
		for (i=0; i<N_OF_FRQ2; i++) if (bin_vect[i] == 0) comp_seq[jj2++] = i;						   
	}

	/**
	 * Two-level analysis: the first split gives field e0 (low) and parameter e1 (high, length
	 * le/2), and the second splits e0 into e00 and e01 (length le/4). The parameters e1, e00 and
	 * le shadow fields of the same name.
	 */
	final void filtering_downsampling12(int h01[], int lh01,
										int h11[], int lh11,
										int h02[], int lh02,
										int h12[], int lh12,
										int e[], int le,
										int e00[], int e01[], int le0[],
										int e1[], int le1[])
	{
		filtering_downsampling0(h01, lh01, h11, lh11, e, le, e0, e1, le1);
		filtering_downsampling0(h02, lh02, h12, lh12, e0, le1[0], e00, e01, le0);
	}

	/**
	 * Limits trellis samples to ±16350.
	 */
	final int int_clip(int x)
	{
		if(x > 16350)  return 16350;	
		if(x < -16350) return -16350; 
		return (x);
	}

	/**
	 * Splits x into a decimated low band from a symmetric 5-tap filter and a high band from a
	 * symmetric 3-tap filter, rounding in Q12. Only h0[0..2] and h1[0..1] are read, and lx+l0 must
	 * fit the 576-entry buffer.
	 */
	final void filtering_downsampling0(int h0[], int lh0, int h1[], int lh1,
									   int x[], int lx, int y0[], int y1[], int ly[])
	{
		int i, k, ltemp;
		int l0, l1;

		l0 = Math.max(lh0, lh1);
		l1 =  Math.abs(lh0-lh1);

		ly[0] = lx>>1;
		// Appending the first l0 samples wraps the signal, so the last taps, up to index lx+2,
		// stay inside copied data.
		System.arraycopy(x, 0, wavelet_buffer, 0, lx);
		System.arraycopy(x, 0, wavelet_buffer, lx, l0);

		i = 0;
		for (k = 0; k < ly[0]; k++) 
		{
			ltemp = (wavelet_buffer[i]+wavelet_buffer[i+4])*h0[0]+
				(wavelet_buffer[i+1]+wavelet_buffer[i+3])*h0[1]+
				(wavelet_buffer[i+2])*h0[2];
			y0[k] =  (ltemp+2048)>>12;
			i+=2;
		}
		// The high band starts l1 samples later to align the shorter filter with the longer one's
		// centre.
		i = l1;
		for (k = 0; k < ly[0]; k++) 
		{
			ltemp = (wavelet_buffer[i]+wavelet_buffer[i+2])*h1[0]+
				(wavelet_buffer[i+1])*h1[1];
			y1[k] = (ltemp+2048)>>12;
			i+=2;
		}
	}

	/**
	 * Precomputes, for each state and branch, the energy of its n0 symbols, plus base offsets. The
	 * symbol array is laid out state by state, then branch by branch, then sample by sample, which
	 * ind_symbol, prev_state and jn0 index into.
	 */
	final void TrellisInit(TRELLIS trellis)
	{
		int i,j,t,n0;
		int n_states,n_pr_states;
		int ltemp,temp;
		int k;

		n0 = trellis.n0;
		n_states = trellis.n_states;
		n_pr_states = trellis.n_pr_states;
		k=0;
		for (i=0; i<n_states; i++)
		{
			for (j=0; j<n_pr_states ; j++)
			{
				for (ltemp=0,t=0; t<n0; t++)
				{
					temp = trellis.symbol[ i*n_pr_states*n0 +
						j*n0 + t];
					ltemp += temp*temp;
				}
				trellis.e_branch[k++]=ltemp;
			}
		}
		for (i=0; i<n_states; i++)
		{
			trellis.prev_state[i] = i * n_pr_states;
			trellis.ind_symbol[i] = i * n_pr_states * n0;
		}
		for (i=0; i<n_pr_states; i++)
			trellis.jn0[i] = i * n0;
	}

	/**
	 * Reads a code up to 32 bits wide; above 16 it reads the top len-16 bits and then 16 more,
	 * e.g. len 20 returns (4 bits << 16) + 16 bits. With len 0 getdata leaves data untouched.
	 */
	final int get_ec_32(int len)
	{
		if(len>16)
		{
			data_len = len - 16; /* len <= 32 */
			getdata();
			left = data;
			data_len = 16;
			getdata();
			right = data;
			return((left<<16) + right);
		}
		else
		{
			data_len=len; 	   /* len <= 16 */
			getdata();
			return(data); 
		}
	}

	/**
	 * In-place 128-point decimation-in-frequency FFT with Q14 twiddles, followed by reordering in
	 * c_fft_exch. Each butterfly multiplies by (cos + j·sin) with three products, using
	 * cos_plus_sin and cos_minus_sin. After each stage but the last, the data is shifted right to
	 * avoid overflow and scl[0] counts the total shift, which the caller must undo.
	 */
	final void fft128i(int re[], int im[], int scl[])
	{
		int i,j,layer;
		int ltemp1,ltemp2,ltemp3;
		int cxcsRe,cxcsRe_plus_cxcsIm,cxcsRe_minus_cxcsIm;
		int xaIm,xaRe,g_max,g_limit,xReii,xImii,sh;
		int nn,mm,nw,npow=7,ij,ii;

		int nmax = (1 << npow);
		scl[0] = 0;
		nn = nmax;
		mm = 2;
		for(layer = 0; layer < npow; layer++)
		{
			nn >>= 1; nw = 0;
			for (i = 1; i <= mm; i+=2)
			{
				ii = nn * i;
				cxcsRe = cosine[nw];
				cxcsRe_plus_cxcsIm = cos_plus_sin[nw];
				cxcsRe_minus_cxcsIm = cos_minus_sin[nw];
				// Indices 0x00 and 0x20 need no multiplication: 0x00 is a plain add and subtract,
				// and 0x20 swaps the parts with a negation. Cases 0x10 and 0x30 each drop one of
				// the three products.
				switch(nw)
				{
				case 0x00:
					j = 0;
					while (j < nn) 
					{
						ij = ii - nn;
						xReii = re[ii];
						xImii = im[ii];
						re[ii] = re[ij] - xReii;
						im[ii] = im[ij] - xImii;
						re[ij] += xReii;
						im[ij] += xImii;
						j++; ii++;
					}
					break;
				case 0x30:
					j = 0;
					while (j < nn) 
					{
						ij = ii - nn;
						xReii = re[ii];
						xImii = im[ii];
						ltemp1 = xReii * cxcsRe_plus_cxcsIm;
						ltemp3 = (xReii - xImii)*cxcsRe;
						xaIm = ltemp1 - ltemp3;
						xaRe = ltemp3;
						xaIm = (xaIm+8192)>>14;
						xaRe = (xaRe+8192)>>14;
						re[ii] = re[ij] - xaRe;
						im[ii] = im[ij] - xaIm;
						re[ij] += xaRe;
						im[ij] += xaIm;
						j++; ii++;
					}
					break;
				case 0x10:
					j = 0;
					while (j < nn) 
					{
						ij = ii - nn;
						xReii = re[ii];
						xImii = im[ii];
						ltemp2 =  xImii * cxcsRe_minus_cxcsIm;
						ltemp3 =  (xReii - xImii)*cxcsRe;
						xaIm = -ltemp3;
						xaRe = ltemp2 + ltemp3;
						xaIm = (xaIm+8192)>>14;
						xaRe = (xaRe+8192)>>14;
						re[ii] = re[ij] - xaRe;
						im[ii] = im[ij] - xaIm;
						re[ij] += xaRe;
						im[ij] += xaIm;
						j++; ii++;
					}
					break;
				case 0x20:
					j = 0;
					while (j < nn) 
					{
						ij = ii - nn;
						xReii = re[ii];
						xImii = im[ii];
						xaIm = -xReii;
						xaRe = xImii;
						re[ii] = re[ij] - xaRe;
						im[ii] = im[ij] - xaIm;
						re[ij] += xaRe;
						im[ij] += xaIm;
						j++; ii++;
					}
					break;
				default: 
					j = 0;
					while (j < nn) 
					{
						ij = ii - nn;
						xReii = re[ii];
						xImii = im[ii];
						ltemp1 = xReii * cxcsRe_plus_cxcsIm;
						ltemp2 = xImii * cxcsRe_minus_cxcsIm;
						ltemp3 = (xReii - xImii)*cxcsRe;
						xaIm = ltemp1 - ltemp3;
						xaRe = ltemp2 + ltemp3;
						xaIm = (xaIm+8192)>>14;
						xaRe = (xaRe+8192)>>14;
						re[ii] = re[ij] - xaRe;
						im[ii] = im[ij] - xaIm;
						re[ij] += xaRe;
						im[ij] += xaIm;
						j++; ii++;
					}
				}
				nw = nwtab[nw];
			}
			// Largest magnitude of any real or imaginary part after this stage.
			g_max = 0;
			for(i=0;i<nmax;i++)
			{
				int tmp,tmp1;
				tmp = Math.abs(re[i]);
				g_max = Math.max(g_max, tmp);
				tmp1 = Math.abs(im[i]);
				g_max = Math.max(g_max, tmp1);
			}

			g_limit = 13000; /* rescale threshold against overflow */
			// A shift of 1 is used, or 2 if halving still leaves the peak over the limit; e.g. a
			// peak of 30000 halves to 15000, still over 13000, so sh is 2 and scl gains 2.
			if(g_max>g_limit && layer != npow - 1) 
			{                        
				sh = 1;
				scl[0]++;
				g_max >>= 1;
				if(g_max>g_limit)
				{
					sh++;
					scl[0]++;
				}
				for(j=0;j<nmax;j++) 
				{
					re[j] = (re[j] + (1<<(sh-1))) >> sh;
					im[j] = (im[j] + (1<<(sh-1))) >> sh;
				}
			}
			mm <<= 1;
		}
		c_fft_exch(re, im, nmax);
	}

	/**
	 * Writes, in ascending order starting at ind[pos], every index below len whose bin_vect entry
	 * is set.
	 */
	final void convert_to_index(int ind[], int pos, int len)
	{
		int i,j;
		j = 0;
		for (i=0; i<len; i++) if (bin_vect[i] != 0) ind[pos + j++] = i;
	}

	/**
	 * Reads data_len bits into data. Each byte is consumed from its lowest bit up, but the bits
	 * fill data from the top. Example: data_len 3 on a fresh byte with bit pattern 110 gives 0, 1,
	 * 1, so data is 3. Only the low 8 bits of the sign-extended byte are ever tested.
	 */
	final void getdata()
	{
		int  temp;
		if(data_len != 0) 
		{
			data = 0;
			temp = 1 << (data_len - 1); 
			while(temp != 0) 
			{
				if(workbit == 8) 
				{
					wword = (s_d_cnt < packed_frame.length) ? packed_frame[s_d_cnt] : 0;
					s_d_cnt++;
					workbit = 0;
					data_cur_bit = 1;
				}
				if((wword & data_cur_bit) != 0) data |= temp;
				temp >>= 1;
				data_cur_bit <<= 1;
				workbit++;
			}
		}
	}
	
	/**
	 * Reloads the parameters for a new bitrate code; only the CODEC_CTP06 case can accept one.
	 * bitrate_flag records that a change happened.
	 */
	public final int Change_Bitrate(int wBitrate)
	{
		
		int retVal = 0;
		
		if(!bMuzipInit)
			return ERR_NOTINIT;
		
		switch (Codec_type) {
			case CODEC_CTP03:
				return	ERR_UNSUPPORTED;
				
			case CODEC_CTP04:
				return	ERR_UNSUPPORTED;
				
			case CODEC_CTP05:
				return	ERR_UNSUPPORTED;
				
			case CODEC_CTP06:
				retVal = set_ctp06_parameters( wBitrate );
				if( retVal < 0 ) 
					return ERR_UNSUPPORTED;
				break;
			
			default:
				break;
		}

		// Both derived sizes follow the newly selected N_OF_FRQ.
		N_OF_FRQ2 = (short) (N_OF_FRQ << 1);
		LOG2FRQ2 = binlog(N_OF_FRQ2);
		config.mzip_compression_ratio = wBitrate;
		bitrate_flag = CHANGE_BITRATE;
		
		return ERR_NOERR;
	}

	/**
	 * Synthesis half of filtering_downsampling0: upsamples y0 and y1 by two, filters them with g0
	 * and g1, and leaves 2*ly samples in z. The first pass overwrites z and the second adds to it.
	 * z must differ from y1, because z is written before y1 is copied.
	 */
	final void recr(int g0[], int lg0, int g1[], int lg1, 
					int y0[], int y1[], int ly, int z[])
	{
		int n, i, j, l, lr, l0, l1, i1;
		int ltemp;

		n = (ly + ly);
		l0 = lg1;
		l1 = lg0;
		lr = Math.abs(l0-l1);
		// The last lr samples of y0 are placed in front, so the first outputs see wrapped history.
		System.arraycopy(y0, ly-lr, wavelet_buffer, 0, lr);
		System.arraycopy(y0, 0, wavelet_buffer, lr, ly);

		i = 1;
		l = 0;
		while(i<=n)
		{
			j = i>>1;
			ltemp = 0;
			if((i & 1) != 0)
			{
				ltemp = (wavelet_buffer[j+1])*g0[1];
			}
			else {
				ltemp = (wavelet_buffer[j]+wavelet_buffer[j+1])*g0[0];
			}
			z[l] = (ltemp+2048)>>12;
			i++; l++;
		}
		for(i1 = 0; i1 < lr; i1++) wavelet_buffer[i1] = y1[ly-lr+i1];
		System.arraycopy(y1, 0, wavelet_buffer, lr, ly);
		for(i1 = 0; i1 < n; i1++)
		{
			j = i1>>1;
			ltemp = 0;
			if((i1 & 1) == 0)
			{
				ltemp = (wavelet_buffer[j]+wavelet_buffer[j+1])*g1[1];
			}
			else {
				ltemp = (wavelet_buffer[j]+wavelet_buffer[j+2])*g1[0]+
					(wavelet_buffer[j+1])*g1[2];
			}
			z[i1] += (ltemp+2048)>>12;
		}
	}

	/**
	 * Builds both transform blocks of the channel and overlap-adds them into the channel's
	 * synthesis buffer. In the refinement case frameRe and frameIm already hold the restored main
	 * frequencies, so only XRe and XIm are added.
	 */
	final void frame_reconstruction_06()
	{
		int i,j,l, ltemp;

		if(add_freqs_flag)
		{
			for(i=0; i<HFRAME06;i++)
			{
				ltemp = frameRe[i] + XRe[i];
				frameRe[i] = clip_short(ltemp);
				ltemp = frameIm[i] + XIm[i];
				frameIm[i] = clip_short(ltemp);
			}
		}
		else restore_main_freqs(frameRe,frameIm);
		odct_inverse(frameRe);
		odct_inverse(frameIm);

		// Undoes the 3-bit frame_scaling with a rounding right shift.
		if(frame_scaling != 0)
		{
			for(i=0; i<FRAME06;i++)
			{
				frameRe[i] = (frameRe[i] + (1 << (frame_scaling - 1))) >> frame_scaling;
				frameIm[i] = (frameIm[i] + (1 << (frame_scaling - 1))) >> frame_scaling;
			}
		}
		// Window overlap: the old tail pairs with frameRe's first half, frameRe's second half with
		// frameIm's first half, and frameIm's second half is stored past FRAME06 for the next
		// frame.
		if(chann_cnt == 0)
		{
			i=0;
			j=HFRAME06;
			l=HFRAME06-1;
			while(i<HFRAME06)
			{
				ltemp = syn_audio_left[i]*ih_wind[l] + frameRe[i]*ih_wind[i];
				syn_audio_left[i] = (ltemp+8192)>>14;
				ltemp = frameRe[j]*ih_wind[l] + frameIm[i]*ih_wind[i];
				syn_audio_left[j] = (ltemp+8192)>>14;
				i++; j++; l--;
			}
			System.arraycopy(frameIm, HFRAME06, syn_audio_left, FRAME06, HFRAME06);
		}
		else 
		{
			i=0;
			j=HFRAME06;
			l=HFRAME06-1;
			while(i<HFRAME06)
			{
				ltemp = syn_audio_rght[i]*ih_wind[l] + frameRe[i]*ih_wind[i];
				syn_audio_rght[i] = (ltemp+8192)>>14;
				ltemp = frameRe[j]*ih_wind[l] + frameIm[i]*ih_wind[i];
				syn_audio_rght[j] = (ltemp+8192)>>14;
				i++; j++; l--;
			}
			System.arraycopy(frameIm, HFRAME06, syn_audio_rght, FRAME06, HFRAME06);
		}
	}
	
	/**
	 * Requires Init. It selects the codec from Codec_Name, copies four config fields, and loads
	 * parameters for the configured compression ratio.
	 */
	public final int Configure(CONFIG config)
	{
		int i, retVal = 0;
		
		if(!bMuzipInit)
			return ERR_NOTINIT;
		
		Codec_type = -1;
		for(i=0;i<4;i++)
			if(Codec_Name.compareTo(Possible_codec[i]) == 0)
				Codec_type = i;
		if(Codec_type == -1)
			return ERR_UNSUPPORTED;
				
		this.config.mzip_compression_ratio = config.mzip_compression_ratio;
		this.config.key_frames = config.key_frames;
		this.config.var_bitrate = config.var_bitrate;
		this.config.reserved = config.reserved;
		
		switch (Codec_type) {
			case CODEC_CTP03:
				return	ERR_UNSUPPORTED;
			case CODEC_CTP04:
				return	ERR_UNSUPPORTED;
			case CODEC_CTP05:
				return	ERR_UNSUPPORTED;
			case CODEC_CTP06:
				retVal = set_ctp06_parameters( config.mzip_compression_ratio);
				if( retVal < 0 ) 
					return ERR_UNSUPPORTED;
				break;
			default:
				break;
		}

		N_OF_FRQ2 = (short) (N_OF_FRQ << 1);
		LOG2FRQ2 = binlog(N_OF_FRQ2);
			
		return ERR_NOERR;
	}

	/**
	 * Reads how wght set positions are spread across a vector of vect_len positions, split into
	 * parts of at most PART_LEN. A full part sends its weight in w_bits[real_len] bits. A shorter
	 * last part takes the remaining weight unread. A part's code is read only if its weight is
	 * nonzero, and the return value is the part count.
	 */
	final int get_ec_seq_06(int vect_len, int wght)
	{
		int curr_l, curr_w, j, k, len, w, real_len, nw = 0, offset = 0;

		curr_l = vect_len;
		curr_w = wght;
		while(curr_w !=0 && curr_l != 0)
		{
			len = Math.min(curr_l,PART_LEN);
			real_len = Math.min(len,curr_w);

			ec_seq_n[nw] = len;
			ec_seq_m_bits[nw] = k = w_bits[real_len];
			if(len == PART_LEN)
			{
				data_len=k;
				getdata();
				w = data;
				pbits_counter += k;
			}
			else
			{
				w = curr_w;
			}
			// The weight can never exceed the part's capacity.
			if(w > real_len) w = real_len;
			ec_seq_m[nw] = w;
			j = Math.min(w, len - w);
			if(j<0) j = 0;
			// The code width comes from binc_bits at min(w, len-w), using C(len,w) = C(len,len-w).
			k = ec_seq_ecode_bits[nw] = get_bc_bits(len,j);
			if(ec_seq_m[nw] != 0)
			{
				ec_seq_ecode[nw] = get_ec_32(k);
				pbits_counter += k;
			}
			curr_l -= len;
			curr_w -= w;
			nw++;
			offset += len;
		}
		return(nw);
	}

	int get_bc_32(int n,int m)
	{
		return(binc_code[binc_codeind[n]+m]);
	}

	/**
	 * Position of the highest set bit plus one, e.g. 5 gives 3 and 0x80000000 gives 32; 0 gives 0.
	 */
	int long_binlog(int c)
	{
		int i, blog = 32, mask = 0x80000000;

		for(i = 0; i < 32; i++) 
		{
			if((c & mask) !=0) return(blog);
			blog--;
			mask >>>= 1;
		}
		return(blog);
	}

	/**
	 * Reverses the first Q_M entries of both arrays, so the largest ascending index ends up at
	 * level 0.
	 */
	final void reorder_n_quants()
	{
		int i, i1, itmp;
		i = 0;
		for(i1 = Q_M-1; i < (Q_M>>1); i++, i1--)
		{
			itmp = n_quantsX[i]; 
			n_quantsX[i] = n_quantsX[i1]; 
			n_quantsX[i1] = itmp;

			itmp = n_quantsY[i]; 
			n_quantsY[i] = n_quantsY[i1]; 
			n_quantsY[i1] = itmp;
		}
	}

	/**
	 * Decodes code32 as a sum of binomials C(position, rank), one term per set position, marking
	 * nindx positions below lseq from the highest down. Each step binary-searches for the largest
	 * j where C(j, i+1) does not exceed the remaining code. It then subtracts that term and limits
	 * the next search to positions below j.
	 */
	final void enum_decode_32(byte bin_vect[], int pos, int nindx, int lseq)
	{
		int i;
		int l, n, i1, k, lj, h, j;

		n = lseq;
		C32 = 0;
		for(i = nindx - 1,i1 = nindx; i >= 0; i--, i1--)
		{
			l = i;
			h = n;
			k = 1;
			j = l + ((h - l)>>1);
			lj = Math.min(i1, j - i1);	
			while(h > l + 1)
			{
				j = (l + h)>>1;
				lj = Math.min(i1, j - i1);
				// A negative lj means j is smaller than the number of ones, so the coefficient is
				// zero.
				C32 = (lj<0) ? 0 : get_bc_32(j, lj);

				if(code32 < C32) 
				{
					k = -1; 
					h = j;
				}
				else 
				{
					k = 1; 
					l = j;
				}
			}
			// The last probe went too high, so the position is one lower and its coefficient is
			// recomputed.
			if(k < 0)
			{
				j--; 
				lj = Math.min(i1, j - i1);
				if(lj < 0)
					C32 = 0; 
				else     
					C32 = get_bc_32(j, lj);
			}
			n = j;
			bin_vect[j + pos] = 1;
			code32 -= C32;
		}
	}

	final int clip_short(int x)
	{
		if(x > MY_MAX) return MY_MAX;		
		if(x < -MY_MAX) return -MY_MAX;	
		return (x);
	}

	/**
	 * In-place DCT-IV of HFRAME06 values. Even inputs form the real part and odd inputs, taken
	 * from the end, the imaginary part, fed through pre-twiddle ik1, the FFT and post-twiddle ik2.
	 * The gain is then fixed and the result unpacked with the same interleave.
	 */
	final void dct4_transform_dec(int x[])
	{
		int ltempr, ltempi;
		int lgain, gain, j, k;

		j = 0;
		k = HFRAME06-1;
		for(int i = 0; i < QFRAME06; i++)
		{
			real_dct[i] = x[j];
			imag_dct[i] = x[k];
			j += 2; k-=2;
		}

		for(int i1 = 0; i1 <QFRAME06; i1++)
		{
			ltempr = real_dct[i1]*ik1real[i1] - imag_dct[i1]*ik1imag[i1];
			ltempi = real_dct[i1]*ik1imag[i1] + imag_dct[i1]*ik1real[i1];
			real_dct[i1] = (ltempr+8192)>>14;
			imag_dct[i1] = (ltempi+8192)>>14;
		}
		
		fft128i(real_dct,imag_dct,transform_scaling);
		for(int i1=0; i1 <QFRAME06; i1++)
		{
			ltempr = real_dct[i1]*ik2real[i1] - imag_dct[i1]*ik2imag[i1];
			ltempi = real_dct[i1]*ik2imag[i1] + imag_dct[i1]*ik2real[i1];
			real_dct[i1] = (ltempr+8192)>>14;
			imag_dct[i1] = (ltempi+8192)>>14;
		}
		// Shifting the gain left by the FFT's scale count restores the amplitude the FFT removed
		// to avoid overflow.
		lgain = ISQR2D256 << transform_scaling[0];
		gain = lgain >> 7;
		for(int i1=0; i1<QFRAME06; i1++)
		{
			real_dct[i1] = clip_short((real_dct[i1]*gain + 4096) >> 13);
			imag_dct[i1] = clip_short((imag_dct[i1]*gain + 4096) >> 13);
		}
		
		for(int i1 = 0, j1 = 0; i1 < HFRAME06; i1+=2, j1++) 
		{
			x[i1] = real_dct[j1];
		}
			
		for(int i1 = HFRAME06-1, j1 = 0; i1 > 0; i1-=2, j1++) 
		{
			x[i1] = -imag_dct[j1];
		}
	}
	
	/**
	 * A count of 1 gives mono; any other value gives stereo.
	 */
	MUZIP_DECODER(int n_of_channel)
	{
		stereo_flag = (n_of_channel == 1) ? MONO : STEREO;
	}

	/**
	 * Walks the trellis backward from final_state. Each stored branch index selects n0 symbols,
	 * scaled by gscale[igain] and clipped, written from the end of the segment toward pos. The
	 * branch and current state then give the previous state through pr_state.
	 */
	final void VA_restore(int iX[], int nX, int final_state, int[] gscale, int igain, int[] recX, int pos)
	{
		int n0, state, index, ind, gain;
		int i, j, k, length;

		n0 = curr_trl.n0;
		length = n0 * nX;
		state = final_state;
		index = pos + (nX - 1)*n0;
		gain = gscale[igain];
		for(i = nX-1; i>=0; i--)
		{
			j = iX[i];	
			ind = curr_trl.ind_symbol[state] + curr_trl.jn0[j];
			for(k=0; k<n0; k++)
				recX[index+k] = int_clip(curr_trl.symbol[ind+k]*gain);
			state = curr_trl.pr_state[curr_trl.prev_state[state]+j];
			index -= n0;
		}
	}

	/**
	 * Each part reads a final state, a gain index and length/n0 branch indices, then rebuilds
	 * length samples into field e1 at a running offset. Afterwards the first res_len samples are
	 * added into result. length/n0 must not exceed the 256 entries of trl_path.
	 */
	final void add_trellis(int parts, int length, int[] scale, int[] result, int res_len)
	{
		int i, k, l, n;

		for(k=0,l=0;k<parts;k++)
		{
			data_len = curr_trl.nbits_for_state;
			getdata();
			trl_fin_state = data;
			data_len = VA_GAIN_BITS06;
			getdata();
			trl_gain_index = data;
			n = length/curr_trl.n0;
			data_len = curr_trl.nbits_for_branch;

			for (i=0; i < n; i++) 
			{
				getdata();
				trl_path[i] = data;
			}

			for(i=0; i<length;i++) e1[l+i] = 0;
				VA_restore(trl_path, n, trl_fin_state, scale, trl_gain_index, e1, l);
			l += length;
		}
		for(i=0; i<res_len; i++)
			result[i] += e1[i];
	}

	/**
	 * Unfolds the HFRAME06 DCT-IV outputs into FRAME06 samples using the mirror and sign pattern
	 * of the four quarter loops; frame must hold FRAME06 entries.
	 */
	final void odct_inverse(int[] frame)
	{
		int i, j;

		dct4_transform_dec(frame);
			
		i = 0;
		j = QFRAME06;
		while(i<QFRAME06) 
		{
			x_odct[i] = frame[j];
			i++; j++;
		}
			
		i = QFRAME06;
		j = HFRAME06-1;
		while(i<HFRAME06) 
		{
			x_odct[i] = -frame[j];
			i++; j--;
		}
		
		i = HFRAME06;
		j = QFRAME06-1;
		while(i<HFRAME06+QFRAME06) 
		{
			x_odct[i] = -frame[j];
			i++; j--;
		}
			
		i = HFRAME06+QFRAME06;
		j = 0;
		while(i<FRAME06) 
		{
			x_odct[i] = -frame[j];
			i++; j++;
		}
		System.arraycopy(x_odct, 0, frame, 0, FRAME06);
	}

	/**
	 * Resamples src so that every up input samples yield down output samples, e.g. 2 and 3 turn a
	 * frame into 1.5 times as many samples. When the two are equal it only scales by 8, clears the
	 * low 5 bits and clips.
	 */
	final void upsampling_output(int src[], int src_len, int dst[], int pos, int up, int down)
	{
		int i, j, k, lp, r, Const, mj;
		int sum;

		Const = (int)(0.99999*one_UPFPP);	
		if (up == down) {
			
			for(i = 0; i < src_len; i++) {
				sum = (src[i]<<3) & ~0x1f;
				dst[pos + i] = clip_short(sum);
			}
			return;
		}
		// The 40 saved samples of this channel go in front, so the 40-tap filters see continuous
		// history across frames.
		for(i = 0; i < 40; i++) wavelet_buffer[i] = us_state_left[us_state_l_r[chann_cnt] + i];
		for(i = 0; i < src_len; i ++) wavelet_buffer[40+i] = src[i];
		
		k = 0;
		for(lp = 40; lp < src_len + 40; lp += up)
		{
			// The first output of each group is the input delayed by 20 samples, scaled by Const.
			sum = wavelet_buffer[lp-20]<<3;
			sum *= Const;
			sum = (sum+4096)>>13;					
			dst[pos + k++] = clip_short(sum);
			// The other down-1 outputs come from the 40-tap phase filters h_up[r].
			for(r = 0; r < down-1; r++)
			{
				for(sum = 0, j = 0, mj = 0; j < 40; j++, mj--) 
					sum += (wavelet_buffer[lp+mj]<<3)*h_up[r][39+mj];
				sum = (sum + 4096)>>13;
				dst[pos + k++] = clip_short(sum);
			}
		}

		// Keeps the last 40 buffered samples as next frame's history.
		for(i = 0; i < 40; i++) us_state_left[us_state_l_r[chann_cnt]+i] = wavelet_buffer[src_len+i];
	}

	/**
	 * Clears the bit reader, the histories and the first half of the synthesis buffers. The next
	 * Decode then both reloads bitrate parameters and drops its first half frame.
	 */
	int Reset()
	{
		int i;

		if(!bMuzipInit)
			return ERR_NOTINIT;
		
		bMuzipFirstCall = true;
		end_of_synt = 0X00;
		last_frame_flag = 0;
		for(i=0;i<HISTORY_SIZE;i++) 
			history_synt1[i] = 0;
		if(stereo_flag == STEREO)
		{
			for(i=0;i<HISTORY_SIZE;i++) 
				history_synt2[i] = 0;
		}
		for(i=0; i<HFRAME06; i++) src_audio_left[i] = 0;
		for(i=0; i<HFRAME06; i++) src_audio_rght[i] = 0;
		for(i=0; i<HFRAME06; i++) syn_audio_left[i] = 0;
		for(i=0; i<HFRAME06; i++) syn_audio_rght[i] = 0;
		for(i=0; i<UPH_LENGTH; i++) upsampling_state_left[i] = 0;
		for(i=0; i<UPH_LENGTH; i++) upsampling_state_rght[i] = 0;
		for(i=0; i<DH_LENGTH; i++) downsampling_state_left[i] = 0;
		for(i=0; i<DH_LENGTH; i++) downsampling_state_rght[i] = 0;
		wword = 0;
		cur_bit = 0x8000;
		curi_last = 0;
		curd_last = 0;
		curi_last_left = 0;
		curd_last_left = 0;
		curi_last_right = 0;
		curd_last_right = 0;
		prev_bitrate = -1;
		return ERR_NOERR;
	}

	/**
	 * Decodes every part into bin_vect at a running offset, so the parts together form one
	 * membership vector.
	 */
	final void decode_ec_seq()
	{
		int ind = 0;
		for(int i=0; i<n_parts; i++)
		{
			int n = ec_seq_n[i];
			code32 = ec_seq_ecode[i];
			enum_decode_32(bin_vect, ind, ec_seq_m[i], n);
			ind += n;
		}
	}

	/**
	 * Decodes as many whole frames as both buffers allow. DstLength is in bytes, two per sample.
	 * On return SrcLength holds the input bytes consumed, which always end on a frame boundary,
	 * and DstLength the bytes written.
	 */
	public final int Decode(byte[] Src, int SrcLength[], byte[] Dst, int[] DstLength, int[] DecodeFlags) {
			int outbyte_num = 0, ret;
		  
			if( !bMuzipInit )
				return ERR_NOTINIT;
	
			if( (DstLength[0] >> 1) < SIZE_F )
				return ERR_INVALIDPARAM;
	
			ibWaveSize = (DstLength[0] >> 1);
			ibWaveCntr = 0;
			ibDataSize = SrcLength[0];
			ibDataCntr = 0;
			fdwEOF = (DecodeFlags[0] & DECODE_LASTBLOCK) != 0;
			databyte_num = 0;
			skip_hist = false;
			// This local shadows the field of the same name.
			int last_frame_flag;

			// The first frame after Reset has no earlier half to overlap with, so skip_hist drops
			// its first half.
			if ( bMuzipFirstCall ) {  /* first call of procedure - decoder initialization */
					workbit=8;
					end_of_synt=0x00;
					last_frame_flag = 0;
					atEOF = false;
					skip_hist = true;
					bMuzipFirstCall = false;
			}
			
			// Decodes only while the output has room for EncSrcLimit more samples.
			while( ibWaveSize - ibWaveCntr >= EncSrcLimit ) {
					int counter = ibDataSize - ibDataCntr;
	
					if( counter == 0 )
							break;
	
					// The mask removes the sign extension of the header byte.
					ctp06_header = Src[databyte_num++];
					ctp06_header &= 0x00ff;
					if( --counter == 0 )
							break;
	
					// The header's high nibble is the bitrate code. A change reconfigures the
					// decoder, and a failure returns at once without updating the length outputs.
					curr_bitrate = ctp06_header >>> 4;
					if(curr_bitrate != prev_bitrate) 
					{
						config.mzip_compression_ratio = curr_bitrate;
						ret = Change_Bitrate(config.mzip_compression_ratio);
						if( ret != 0 )
							return ret;
					}
					prev_bitrate = curr_bitrate;
	
					last_frame_flag = ctp06_header & LAST_FRAME_FLAG;
					int empty_frame_flag = ctp06_header & EMPTY_FRAME_FLAG;
					int true_frame_flag_left = ctp06_header & TRUE_FRAME_FLAG_LEFT;
					int true_frame_flag_right = ctp06_header & TRUE_FRAME_FLAG_RIGHT;
	
					// An empty last frame ends the stream: its header byte is counted as consumed
					// and decoding stops.
					if( last_frame_flag != 0 && empty_frame_flag != 0 ) {
							ibDataCntr++;
							atEOF = true;
							break;
					}
	
					// A flagged full-size payload has length pbyts_limit-1 for the left channel,
					// which shares its budget with the header byte, and pbyts_limit for the right.
					// Otherwise a signed byte follows as an offset, e.g. pbyts_limit 40 and byte
					// -3 give 36.
					if( true_frame_flag_left != 0 )
							ctp06_add_length[0] = pbyts_limit - 1;
					else {
							ctp06_add_length[0] = Src[databyte_num++] + pbyts_limit - 1;
							if( --counter == 0 )
									break;
					}
					if( ctp06_add_length[0] < 0 || ctp06_add_length[0] > packed_frame_left.length )
							return ERR_UNSUPPORTED;
					// If the frame is incomplete, stop without advancing ibDataCntr, so the caller
					// resubmits it from its header.
					if( counter < ctp06_add_length[0] || ( ibWaveSize - ibWaveCntr ) < EncSrcLimit )
							break;
	
	
					for( int i = 0; i < ctp06_add_length[0]; i++ ) {
							packed_frame_left[i] = Src[databyte_num++];
							counter--;
					}
					// A nonzero stereo_flag means a second payload follows the first.
					if( stereo_flag != 0 ) {
							if( counter == 0 )
									break;
	
							if( true_frame_flag_right != 0 )
									ctp06_add_length[1] = pbyts_limit;
							else {
									ctp06_add_length[1] = Src[databyte_num++] + pbyts_limit;
									if( --counter == 0 )
											break;
							}
	
							if( ctp06_add_length[1] < 0 || ctp06_add_length[1] > packed_frame_right.length )
									return ERR_UNSUPPORTED;
							if( counter < ctp06_add_length[1] || ( ibWaveSize - ibWaveCntr ) < EncSrcLimit )
									break;
							for( int i = 0; i < ctp06_add_length[1]; i++ ) {
									packed_frame_right[i] = Src[databyte_num++];
									counter--;
							}
					}
					else
							ctp06_add_length[1] = 0;
					// Only here is the frame counted as consumed.
					ibDataCntr = databyte_num;
	
					n_of_chann = 1;
					if (stereo_flag != 0) n_of_chann++;
					chann_cnt = 0;
					while (chann_cnt < n_of_chann) {
							// Bands w01 and w1 start enabled and w00 disabled; check_bit_reserve06
							// adjusts this from the bits left.
							va_maybeused[0] = 0; va_maybeused[1] = 1; va_maybeused[2] = 1; 
							pbits_counter = 0;
							// The header's 8 bits are charged to the first channel's budget.
							if(chann_cnt == 0) pbits_counter +=8; 
							s_d_cnt = 0;
							if(chann_cnt == 0) System.arraycopy(packed_frame_left, 0, packed_frame, 0, ctp06_add_length[0]);
							else System.arraycopy(packed_frame_right, 0, packed_frame, 0, ctp06_add_length[1]);
							// Restarts the bit reader at the start of this channel's payload.
							workbit = 8;
							data_len=3; getdata();
							frame_scaling = data;			
							pbits_counter +=3;
							// Which N_OF_FRQ of the H_F candidate bins are coded, enumeratively
							// coded.
							n_parts = get_ec_seq_06(H_F, N_OF_FRQ);
							for(int i=0; i<257; i++) bin_vect[i]=0;
							decode_ec_seq();
							convert_to_index(ord_frqX,0,H_F);
							System.arraycopy(ord_frqX, 0, ord_frqY, 0, N_OF_FRQM);
							int k=0;
							// Two sign bits per frequency: the high bit is the real part and the
							// low bit the imaginary, e.g. 2 gives a negative real and a positive
							// imaginary part.
							for(int i=0; i<N_OF_FRQ; i++)
							{
									data_len=2; getdata();
									switch(data)
									{
									case 0: Xsign[k++]=0;
										Xsign[k++]=0;
										break;
									case 1: Xsign[k++]=0;
										Xsign[k++]=1;
										break;
									case 2: Xsign[k++]=1;
										Xsign[k++]=0;
										break;
									case 3: Xsign[k++]=1;
										Xsign[k++]=1;
										break;
									}
									pbits_counter += 2;
							}
							// Right shift applied to every magnitude in restore_main_freqs.
							data_len=3; getdata();
							n_att[0] = data;
							pbits_counter +=3;
							// The Q_M quantizer indices, chosen from SIZE_OF_SCALE values.
							n_parts = get_ec_seq_06(SIZE_OF_SCALE, Q_M);
							for(int i = 0; i <257; i++) bin_vect[i] = 0;
							decode_ec_seq();
							convert_to_index(n_quantsX,0,SIZE_OF_SCALE);
							reorder_n_quants();

							// Each group except the last is coded as a subset of the positions
							// still unassigned. A group of one is sent as a raw LOG2FRQ2-bit rank,
							// clamped to the remaining range.
							cs_len = N_OF_FRQ2; cs_beg = 0; //init comp_seq
							for(int i=0; i< Q_M-1; i++)
							{
									if(composition[i] != 1)
									{
											n_parts = get_ec_seq_06(N_OF_FRQ2-cs_beg, composition[i]);
											for(int m = 0; m<257; m++) bin_vect[m] = 0;
											decode_ec_seq();
											convert_to_index(comp_seq,cs_beg, N_OF_FRQ2);
									}
									else 
									{
											data_len = LOG2FRQ2; getdata();
											comp_seq[cs_beg] = Math.min(data, N_OF_FRQ2 - cs_beg - 1);
											pbits_counter += LOG2FRQ2;
									}
									cs_len -= composition[i]; cs_beg += composition[i];
							}
							inc_for_save_bits();
							// Every position of group i gets the magnitude of quantizer index
							// n_quantsX[i].
							for(int i = 0, l = 0; i < Q_M; i++)
							{
									int temp = scale06[n_quantsX[i]];
									end = composition[i];
									for(int j = 0; j < end; j++)
									{
											x_reim[comp_seq[l]]=temp;
											l++;
									}
							}
							check_bit_reserve06();

							add_freqs_flag = false;
							// With more than 6 spare bits, the main spectrum is restored now and
							// refinements are read into XRe and XIm. Positions are read in
							// comp_seq order, each as one flag bit. A set flag adds a sign bit and
							// a 4-bit magnitude index, 6 bits in all, and reading stops when fewer
							// than 6 bits remain.
							if(pbits_resrv > 6)
							{
									add_freqs_flag = true;
									restore_main_freqs(frameRe,frameIm);
									for(int i = 0; i <257; i++) XRe[i] = 0;
									for(int i = 0; i <257; i++) XIm[i] = 0;
									for(int i=0; i<N_OF_FRQ2 && pbits_resrv >=6; i++)
									{
											// The high bits of a position select the coded
											// frequency and the low bit selects real or imaginary.
											int n = comp_seq[i]>>1;
											int im_part = comp_seq[i] & 1;
											int j = ord_frqY[n];
											data_len = 1; getdata();
											if(data==0) pbits_resrv -= 1;
											else 	   
											{
													// data_len is still 1, so this reads the sign bit.
													getdata();
													int s_err =data;  
													data_len=4; getdata();
													int k1 = data+2;
													int qerr = scale06[k1];
													if(s_err==1)qerr = -qerr;
													if(im_part==0) XRe[j]=qerr;
													else XIm[j]=qerr;
													pbits_resrv -= 6;
											}
									}
							}
							frame_reconstruction_06();
	
							if(chann_cnt == 0)
							{
									// Splits the windowed output into w00 and w01 (quarter length)
									// and w1 (half length), adds the enabled trellis bands, then
									// resynthesises into the same buffer.
									filtering_downsampling12(h01,lh01,h11,lh11,h02,lh02,h12,lh12,syn_audio_left,SIZE_FFT,
											w00,w01,le0,w1,le);
							}
							else
							{
									filtering_downsampling12(h01,lh01,h11,lh11,h02,lh02,h12,lh12,syn_audio_rght,SIZE_FFT,
											w00,w01,le0,w1,le);
							}
							if(va_maybeused[0] !=0) 
									add_trellis(DEC_PARTS0006, DEC_LENGTH0006, va_scale0006, w00, QFRAME06);
							if(va_maybeused[1] !=0) 
									add_trellis(DEC_PARTS0106, DEC_LENGTH0106, va_scale0106, w01, QFRAME06);
							if(va_maybeused[2] !=0) 
									add_trellis(DEC_PARTS106, DEC_LENGTH106, va_scale106, w1, HFRAME06);
							if(chann_cnt == 0) 
							{
									recr(g01,lg01,g11,lg11,w00,w01,SIZE_FFT/4,e0);
									recr(g02,lg02,g12,lg12,e0,w1,SIZE_FFT/2,syn_audio_left);
							}
							else
							{
									recr(g01,lg01,g11,lg11,w00,w01,SIZE_FFT/4,e0);
									recr(g02,lg02,g12,lg12,e0,w1,SIZE_FFT/2,syn_audio_rght);
							}
							// After resampling, the stored half-frame tail moves to the front for
							// the next frame's overlap.
							if( chann_cnt == 0 ) {
									upsampling_output(syn_audio_left, FRAME06, sframe_out_left, 0, sframe_up_coeff, sframe_down_coeff);
									for(int i=0; i<HFRAME06; i++)
											syn_audio_left[i] = syn_audio_left[i+FRAME06];
							}
							else {
									upsampling_output(syn_audio_rght, FRAME06, sframe_out_rght, 0, sframe_up_coeff, sframe_down_coeff);
									for(int i=0; i<HFRAME06; i++)
											syn_audio_rght[i] = syn_audio_rght[i+FRAME06];
							}
							chann_cnt++;
					}
	
					// handle half overlaps
					int j = skip_hist ? HFRAME06UPPED : 0;
	
					// Mono writes samples little-endian. For stereo, the two decoded channels are
					// written as their clipped sum, then their clipped difference.
					if( n_of_chann == 1 ) {
						for( int i = j; i < FRAME06UPPED; i++ ) {
								Dst[outbyte_num++] = (byte) ( sframe_out_left[i] & 0xFF );
								Dst[outbyte_num++] = (byte) ( ( sframe_out_left[i] >> 8 ) & 0xFF );
						}
					}
					else {
						for( int i = j; i < FRAME06UPPED; i ++ ) {
								/*LEFT*/
								ltemp = sframe_out_left[i]+sframe_out_rght[i];
								ltemp = clip_short(ltemp);
								Dst[outbyte_num++] = (byte)(ltemp&0xff);
								Dst[outbyte_num++] = (byte)((ltemp>>8)&0xff);
								/*RIGHT*/
								ltemp = sframe_out_left[i]-sframe_out_rght[i];
								ltemp = clip_short(ltemp);
								Dst[outbyte_num++] = (byte)(ltemp&0xff);
								Dst[outbyte_num++] = (byte)((ltemp>>8)&0xff);
						}
					}
	
					// Counts the samples written, fewer in the first frame because its first half
					// is skipped; stereo counts both channels.
					if( ! atEOF ) {
							if( skip_hist ) {
									switch( stereo_flag ) {
									case MONO:	ibWaveCntr += FRAME06UPPED - HFRAME06UPPED;
											break;
									case STEREO:	ibWaveCntr += 2 * FRAME06UPPED - 2 * HFRAME06UPPED;
											break;
									}
							}
							else
									ibWaveCntr += n_of_chann * FRAME06UPPED;
					}
					skip_hist = false;
			}
	
			SrcLength[0] = ibDataCntr;
			DstLength[0] = ibWaveCntr * 2;
			return ERR_NOERR;
	}

	/**
	 * The spare bits are the budget minus 3, minus the bits used, minus the cost of the enabled
	 * bands. Disabled bands are then enabled from w1 down to w00 if the spare covers their cost
	 * plus a margin of 0, 30 or 60. w00 and then w01 are dropped again below 40 spare bits, and w1
	 * only below zero. The outcome decides what add_trellis and the refinement loop read.
	 */
	final void check_bit_reserve06()
	{
		pbits_resrv = pbits_limit - 3 - pbits_counter- 
				(va_maybeused[0]*va_bits[0]) -
				(va_maybeused[1]*va_bits[1]) - 
				(va_maybeused[2]*va_bits[2]);
		for(int i=2; i>=0; i--)
			if(pbits_resrv > va_bits[i]+(2-i)*30 && va_maybeused[i] == 0)
			{
					va_maybeused[i] = 1; 
					pbits_resrv -= va_bits[i];
			}
		if(pbits_resrv < 40 && va_maybeused[0]==1)
		{
				va_maybeused[0] = 0; 
				pbits_resrv += va_bits[0];
		}
		if(pbits_resrv < 40 && va_maybeused[1]==1)
		{
				va_maybeused[1] = 0; 
				pbits_resrv += va_bits[1];
		}
		if(pbits_resrv < 0 && va_maybeused[2]==1)
		{
				va_maybeused[2] = 0;
				pbits_resrv += va_bits[2];
		}
	}

	/**
	 * Width of the code for C(n,m); m must not exceed n/2.
	 */
	final int get_bc_bits(int n,int m)
	{
		return(binc_bits[binc_bitsind[n]+m]);
	}

	/**
	 * Applies the attenuation shift and signs to x_reim in place, then scatters each real and
	 * imaginary pair into bin ord_frqX[i] of a zeroed frame. Because it changes x_reim, it must
	 * run only once per channel.
	 */
	final void restore_main_freqs(int[] frameRe, int[] frameIm)
	{
		int l,n_attenuation;
		int i1;
		int i;

		n_attenuation = n_att[0];
		for(i=0;i<N_OF_FRQ2;i++)
		{
				x_reim[i] >>= n_attenuation;
				x_reim[i] = (Xsign[i]!=0) ? -x_reim[i] : x_reim[i];
		}
		for(i=0; i<FRAME06; i++) frameRe[i] = 0;
		for(i=0; i<FRAME06; i++) frameIm[i] = 0;
		for(l=0,i=0; i<N_OF_FRQ;i++)
		{
				i1 = ord_frqX[i];
				frameRe[i1] = x_reim[l++];
				frameIm[i1] = x_reim[l++];
		}
	}

	/**
	 * Reorders both arrays by swapping each index with its bit-reversed partner once. The reversed
	 * counter nw adds half when below half; otherwise nwtab gives its next value.
	 */
	private void c_fft_exch(int[] frameRe, int[] frameIm, int nmax)
	{
		int nw,i,mtemp;
		int lregA;

		int half = nmax >> 1;
		nw = 0;
		for(i = 0; i < nmax; i++)
		{
			mtemp = nw + 1 - i;
			if(mtemp > 0)
			{
				lregA = frameRe[nw];
				frameRe[nw] = frameRe[i];
				frameRe[i] = lregA;
				lregA = frameIm[nw];
				frameIm[nw] = frameIm[i];
				frameIm[i] = lregA;
			}
			if(nw < half)
				nw += half;
			else 
				nw = nwtab[nw-half];
		}
	}

	/**
	 * Loads the composition table, level count, frequency count, trellis, resampling ratio and bit
	 * limits for a bitrate code, then derives the frame sizes; an unknown code returns -1. The
	 * 1/15, 1/16 and 1/24 codes share one table set but differ in limits, and only 1/24 resamples,
	 * at 2 to 3.
	 */
	int set_ctp06_parameters(int bitrate)
	{
		int i;

		H_F = HFRAME06-1;
		switch (bitrate) {
		case MZIP_1_8:
			for(i=0;i<12;i++) 
				composition[i] = composition8_06[i];
			Q_M = Q_M8_06;
			N_OF_FRQ = N_OF_FRQ8_06;	
			curr_trl = t5_trellis;
			sframe_up_coeff = 1;
			sframe_down_coeff = 1;
			pbits_limit = MAXBITS08;
			pbyts_limit = MAXBYTS08;	 	 	
			break;
		
		case MZIP_1_12:	
			for(i=0;i<10;i++) 
				composition[i] = composition12_06[i];
			Q_M = Q_M12_06;
			N_OF_FRQ = N_OF_FRQ12_06;	
			curr_trl = t6_trellis;
			sframe_up_coeff = 1;
			sframe_down_coeff = 1;
			pbits_limit = MAXBITS12;
			pbyts_limit = MAXBYTS12;
			break;
		
		case MZIP_1_15:
			for(i=0;i<8;i++) 
				composition[i] = composition15_06[i];
			Q_M = Q_M15_06;
			N_OF_FRQ = N_OF_FRQ15_06;	
			curr_trl = t6_trellis;
			sframe_up_coeff = 1;
			sframe_down_coeff = 1;
			pbits_limit = MAXBITS15;
			pbyts_limit = MAXBYTS15;
			break;
		
		case MZIP_1_16:
			for(i=0;i<8;i++) 
				composition[i] = composition15_06[i];
			Q_M = Q_M15_06;
			N_OF_FRQ = N_OF_FRQ15_06;	
			curr_trl = t6_trellis;
			sframe_up_coeff = 1;
			sframe_down_coeff = 1;
			pbits_limit = MAXBITS16;
			pbyts_limit = MAXBYTS16;
			break;
		
		case MZIP_1_24:
			for(i=0;i<8;i++) 
				composition[i] = composition15_06[i];
			Q_M = Q_M15_06;
			N_OF_FRQ = N_OF_FRQ15_06;	
			curr_trl = t6_trellis;
			sframe_up_coeff = 2;
			sframe_down_coeff = 3;
			pbits_limit = MAXBITS24;
			pbyts_limit = MAXBYTS24;
			break;
		
		case MZIP_1_10:
			for(i=0;i<10;i++) 
				composition[i] = composition12_06[i];
			Q_M = Q_M12_06;
			N_OF_FRQ = N_OF_FRQ12_06;	
			curr_trl = t6_trellis;
			sframe_up_coeff = 1;
			sframe_down_coeff = 1;
			pbits_limit = MAXBITS10;
			pbyts_limit = MAXBYTS10;
			break;
		
		default:
			return -1;
		}

		// For the 2 to 3 case, FRAME06UPPED is 1.5 times FRAME06 and EncSrcLimit is 3 times
		// FRAME06.
		FRAME06UPPED = FRAME06 * sframe_down_coeff / sframe_up_coeff;
		HFRAME06UPPED = FRAME06UPPED / 2;
		EncSrcLimit = sframe_down_coeff * FRAME06;
		EncDstLimit = (pbyts_limit + (pbyts_limit >> 2)) * sframe_up_coeff;
		DecDstLimit = FRAME06UPPED;

		n_of_chann = 1;
		// Stereo doubles the per-frame sample and byte limits.
		if( stereo_flag != 0 ) {
				n_of_chann++;
				EncSrcLimit <<= 1;
				EncDstLimit <<= 1;
				DecDstLimit <<= 1;
		}

		/* trellis bit budgets for the w00, w01 and w1 bands */
		va_bits[0] = QFRAME06/128*(curr_trl.nbits_for_state+5+128/curr_trl.n0*curr_trl.nbits_for_branch);
		// Each 128-sample block costs state bits, plus 5, plus one branch index per n0 samples;
		// e.g. two state bits, n0 of 2 and one branch bit give 2+5+64 = 71.
		va_bits[1] = QFRAME06/128*(curr_trl.nbits_for_state+5+128/curr_trl.n0*curr_trl.nbits_for_branch);
		va_bits[2] = HFRAME06/128*(curr_trl.nbits_for_state+5+128/curr_trl.n0*curr_trl.nbits_for_branch);
		
		return ERR_NOERR;
	}
	
	/**
	 * Must run before Configure or Decode. It builds the trellis tables, the FFT, DCT and window
	 * tables, and the binomial tables, and resets the stream state.
	 */
	public final int Init()
	{
		int n, mmax, m, indx, binc_ind=0, i;
		float x=-0.049087387F, f,c,s;
		
		TrellisInit(t5_trellis);
		TrellisInit(t6_trellis);
		
		// Entry i uses angle x·i; fft128i reads these three forms.
		for ( i=0 ; i<64; i++ ) {
			f = x*i;
			c = (float)Math.cos(f);
			s = (float)Math.sin(f);	
			cosine[i] = (int)(c*cos_FPP);
			cos_plus_sin[i] = (int)((c+s)*cos_FPP);
			cos_minus_sin[i] = (int)((c-s)*cos_FPP);
		}
		x = 0.012271847F;
		for ( i=0; i<128; i++ ) {
			ik1real[i] =(int)(Math.cos(x*(i+0.25F))*ONEKFPP);
			ik1imag[i] = (int)(-Math.sin(x*(i+0.25F))*ONEKFPP);
		}
		x = 0.012271847F;
		for ( i=0; i<128; i++ ) {
			ik2real[i] = (int)(Math.cos(x*i)*ONEKFPP);
			ik2imag[i] = (int)(-Math.sin(x*i)*ONEKFPP);
		}
		// Sine window sin((i+0.5)π/512) in ONEWFPP units, used in the overlap-add.
		for (i=0; i<256; i++) {
			ih_wind[i] = (int)(Math.sin((i+.5)* Math.PI / 512.)*ONEWFPP);
		}
		for(i=0; i<64; i++) {
			nwtab[i] = "\040\041\042\043\044\045\046\047\050\051\052\053\054\055\056\057\060\061\062\063\064\065\066\067\070\071\072\073\074\075\076\077\020\021\022\023\024\025\026\027\030\031\032\033\034\035\036\037\010\011\012\013\014\015\016\017\004\005\006\007\002\003\001\000".charAt(i);
		}

		// Sets each table's last entry so the totals are 130, 108 and 76.
		for(n=0,i=0;i<11;i++) 
			n += composition8_06[i];
		composition8_06[11] = 130 - n;
		
		for(n=0,i=0;i<9;i++) 
			n += composition12_06[i];
		composition12_06[9] = 108 - n;

		for(n=0,i=0;i<7;i++) 
			n += composition15_06[i];
		composition15_06[7] = 76 - n;

		bMuzipInit = true;
		Reset();
		
		binc_code[binc_ind] = binc_bits[binc_ind] = 1;
		binc_codeind[0] = binc_bitsind[0] = binc_ind++;

		// Pascal's rule, row by row: C(n,m) = C(n-1,m-1) + C(n-1,m). Row n-1 stores only up to
		// (n-1)/2, so for even n at m = n/2 symmetry gives 2·C(n-1,m-1). E.g. row 4 is 1, 1+3 = 4,
		// and 2·3 = 6.
		for(n=0x01;n<32;n++)
		{
			mmax = n/2;
			C32 = 1;
			/* save results for n and 0 */
			binc_code[binc_ind] = binc_bits[binc_ind] = 1;
			binc_codeind[n] = binc_bitsind[n] = binc_ind++;

			for(m=0x01; m<=mmax; m++)
			{
				if( ((n&1)==0) && (m==mmax) )
				{
					indx = binc_codeind[n-1];
					C32 = binc_code[indx+m-1]<<1;
				}
				else
				{
					indx = binc_codeind[n-1];
					C32 = binc_code[indx+m-1] + binc_code[indx+m];
				}
				binc_code[binc_ind] = C32;
				binc_bits[binc_ind++] = long_binlog(C32);
			}
		}
		
		return ERR_NOERR;
	}
}
