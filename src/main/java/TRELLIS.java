/**
 * Holds the description of a state machine: counts, bit widths and tables of previous states and
 * symbols, with fixed arrays sized for at most 8 states, 4 previous states each and 4 symbols per
 * branch.
 */
class TRELLIS {

        int n_states;
        int n_pr_states;
	int n0;
        int nbits_for_state;
        int nbits_for_branch;

        int pr_state[]=new int[32];
        int symbol[]=new int[128];
        int e_branch[]=new int[32];
        int jn0[]=new int[4];
        int prev_state[]=new int[8];
        int ind_symbol[]=new int[8];

        protected final int N_STATES=8;
        protected final int N_PR_STATES=4;
        protected final int L_INPUT=64;
        protected final int N0=4;

        TRELLIS()
        {
        }

        TRELLIS( int nstates,int nprstates,int no,
                 int nbitsforstate, int nbitsforbranch,
                  int [] prstate, int [] symbols )
        {
          n_states          = nstates;
          n_pr_states       = nprstates;
	  n0                = no;
          nbits_for_state   = nbitsforstate;
          nbits_for_branch  = nbitsforbranch;
          // Copies nstates*nprstates previous states and that count times no symbols; inputs
          // larger than 8, 4 and 4 overflow the fixed 32- and 128-entry arrays.
          int limit=(n_states*n_pr_states);
          for(int i=0;i<limit;i++) pr_state[i]=prstate[i];
          limit=(n_states*n_pr_states*n0);
          for(int i=0;i<limit;i++) symbol[i]=symbols[i];
        }

}
