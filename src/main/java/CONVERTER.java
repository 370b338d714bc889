/**
 * Resamples 16-bit PCM by ININ/INOUT = 8/11, e.g. 11025 Hz to about 8018 Hz, in place in the
 * caller's array. Init must run before Convert, or all coefficients are still zero.
 */
class CONVERTER 
{
	private int N;			/* number of taps of the filters */
	private int NOUT;		/* number of decimation coefficients */
	private int ININ;		/* interpolation factor (8KHz) */
	private int INOUT;		/* decimation factor */
	private int n_of_channel;	/* number of channels */
	private int frequency;		/* sampling rate */

	float coefs_in[][];		/* interpolation coefficients */
	float coefs_out[];		/* decimation coefficients */
	int unproc[] = new int[2];	/* number of unprocessed samples for each channel */
	
	float buf_in[];			/* buffer for carrying out low pass filtering */
	float buf_out[];
	float state_up_l[];		/* variable for process of interpolation (left) */
	float state_up_r[];		/* variable for process of interpolation (right) */
	float state_dw_l[];		/* variable for process of decimation (left) */
	float state_dw_r[];		/* variable for process of decimation (right) */

private void filter (float[] laux, float[] coef, short[] lout, int offset, int chan, int len, int step)
{
	int i, j, pos;
	float s;

	for ( i = 0, pos = offset; i < len; i += step, pos += chan ) {
		for ( j = 0, s = 0.0f; j < NOUT; j++ )
			s += coef[j] * laux[i+j];
		lout[pos] = (short) (s/INOUT);
	}
}

/**
 * BSIZE is the most samples per channel one Convert call may pass; buf_in and buf_out are sized
 * from it.
 */
CONVERTER(int n_of_chan, int freq, int BSIZE)
{
	n_of_channel = n_of_chan;
	frequency = freq;

	switch ( freq ) {
		case	11025:
			ININ = 8;
			INOUT = 11;
			N = 10;
			NOUT = N * INOUT;
			break;
		default:
			ININ = 8;
			INOUT = 11;
			N = 10;
			NOUT = N * INOUT;
			break;
	}
	
	coefs_in = new float[ININ][N];
	coefs_out = new float [NOUT];

	// The first block starts with N zeros of history. Afterwards unproc stays between N and
	// N+INOUT-1, so it always fits state_up.
	unproc[0] = unproc[1] = N;

/* Filtering process implies a convolution of buf_in and the coefficients;
 * the state_up / state_dw vectors carry data between consecutive blocks.
 */
	buf_in = new float[N+INOUT+BSIZE];
	buf_out = new float[NOUT+(BSIZE+INOUT)*ININ];

	state_up_l = new float[N+INOUT]; 
	state_up_r = new float[N+INOUT];
	state_dw_l = new float[NOUT];
	state_dw_r = new float[NOUT];

}

/**
 * Stereo input is interleaved; each channel gets len/2 samples and an odd last sample is dropped.
 * Returns the total of both channels.
 */
public int Convert(int n_of_chnl /* 1 - mono 2 - stereo or fake mono */,
	     int len, short[] buffer)
{
	int outlen;

	if ( n_of_chnl == 1 ) {		    // Mono
		outlen = convert_channel(0, 1, len, state_up_l, state_dw_l, buffer);
	} else {			    // Stereo
		outlen = 0;
		outlen += convert_channel(0, 2, len>>1, state_up_l, state_dw_l, buffer);
		outlen += convert_channel(1, 2, len>>1, state_up_r, state_dw_r, buffer);
	}

	return(outlen);
}

/* 
 * Signals are filtered in blocks. buf_in is the vector that contains the
 * current block of signal. It is composed by two shifting vector:
 *
 * |------------|------------|
 *
 * The first stores the last unprocessed samples by the precedent blocks.
 * The second stores the new incoming samples.
 * For each iteration some samples are processed and others shall be stored
 * for the next block. The number of unprocesed samples is not a constant.
 *
 * buf_out stores the samples upsampled and filtered.
 */
private int convert_channel(int chnl, int n_of_chnl, int len, float[] state_up, 
					float[] state_dw, short[] buffer)
{
	int i, j, k, factor, ind, count;

	/* 1. Add values of previous block to new ones for current convolutions */
	System.arraycopy(state_up, 0, buf_in, 0, unproc[chnl]);
	/* Adjust output length */
	count = unproc[chnl] + len - N;
	// Rounds down to a multiple of INOUT so the output count is exact. Example: a first mono block
	// of 3840 gives count 3839, then 2792 output samples, and unproc becomes 11.
	count = (count/INOUT)*INOUT;

	/*
	 * Zero insertion for upsampling 
	 */
	for ( j = 0, i = chnl; j < len; j++, i += n_of_chnl )
		buf_in[unproc[chnl]+j] = buffer[i];
	// Phase 0 of each upsampled group is the input delayed by N/2; lpf fills phases 1 to ININ-1.
	for ( k = 0, factor = 0; k < count; k++, factor += ININ )
		buf_out[NOUT+factor] = buf_in[N/2+k];
	
	/*
	 * Interpolation FIR filters 
	 */
	for ( ind = 1;ind < ININ; ind++ )
		lpf(buf_in, coefs_in[ind], buf_out, ind, ININ, count);

	unproc[chnl] += len - count;
	/* 
	 * Extra samples should be stored for the next iteration 
	 */
	System.arraycopy(buf_in, count, state_up, 0, unproc[chnl]);

	/* 
	 * Unload previous data 
	 */
	System.arraycopy(state_dw, 0, buf_out, 0, NOUT);

	/*
	 * Decimation Anti-Aliasing FIR low-pass filter 
	 */
	filter(buf_out, coefs_out, buffer, chnl, n_of_chnl, count*ININ, INOUT);
	
	/* 
	 * Store extra data for future convolutions  
	 */
	System.arraycopy(buf_out, count*ININ, state_dw, 0, NOUT);

	return((count*ININ)/INOUT);
}


private void lpf (float[] laux, float[] coef, float[] lout, int ind, int in, int len)
{
	int i, k, j, pos;
	float s;

/* 
 * Convolution among input and FIR coefficients, due to the empty spaces 
 * in input the convolution is done to one vector divided into packets. 
 */
	for ( i = 0, pos = ind; i < len; i++, pos += in ) {
		s = 0.0f;
		k = (ind != 0)? i+1 : i;
		for ( j = 0; j < N; j++, k++ )
			s += coef[j] * laux[k];
		lout[NOUT+pos] = s;
	}
}

/* 
 * Coefficients calculation 
 */
public void Init()
{
	float ff, hw;
	int i, j, n, k;

/* Calculation of decimation FIR coefficients */
	for ( i = 0; i < NOUT; i++ ) {
		ff = (float)( Math.PI * (i - NOUT/2) / INOUT );
		hw = 0.54f - 0.46f*(float)Math.cos((2*Math.PI*i)/(NOUT));
		// The centre tap skips sin(0)/0; the taps are a Hamming-windowed sinc.
		if (i == NOUT/2)
			coefs_out[i] = 1*hw;
		else
			coefs_out[i] = ((float)Math.sin(ff)/ff)*hw;
	}
/* Calculation of interpolation FIR coefficients */
	for ( i = 0; i < ININ; i++ ) {
		// Rows are kept in reverse phase order. Row 0 holds the centre tap and is never passed to
		// lpf.
		if ( i != 0 )
			n = ININ - i;
		else
			n = 0;
		for ( j = 0; j < N; j++ ) {
			k = j*ININ+i;
			ff = (float)( Math.PI * (k - N*ININ/2) / ININ );
			hw = 0.54f - 0.46f*(float)Math.cos((2*Math.PI*k)/(ININ*N));
			if ( k == (N*ININ/2) )
				coefs_in[n][j] = 1*hw;
			else
				coefs_in[n][j] =((float)Math.sin(ff)/ff)*hw;
		}
	}
}

}
