/*
 * Shows a GraphFragment for one function. The function and its input and output lists arrive as
 * intent extras and are passed on unchanged as fragment arguments.
 */
package com.nordator.flowxpert.ui.activities;

import android.os.Bundle;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.ui.fragments.GraphFragment;
import com.nordator.flowxpert.ui.interfaces.IFlowX;

/**
 * The Activity which presents the {@link GraphFragment}.
 */
public class GraphActivity extends FlowXpertActivity implements IFlowX {

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_graph);

        if (findViewById(R.id.detail_container) != null) {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }

        // The fragment is created only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding again would duplicate it.
        if (savedInstanceState == null) {

            Bundle args = new Bundle();
            args.putParcelable("args_graph_function",
                    getIntent().getParcelableExtra("args_graph_function"));
            args.putParcelableArrayList("args_graph_function_inputs", 
                    getIntent().getParcelableArrayListExtra("args_graph_function_inputs"));
            args.putParcelableArrayList("args_graph_function_outputs", 
                    getIntent().getParcelableArrayListExtra("args_graph_function_outputs"));

            GraphFragment frag = new GraphFragment();
            frag.setArguments(args);

            // The fragment goes into master_container whether or not two-pane mode was detected
            // above.
            getFragmentManager().beginTransaction()
            .add(R.id.master_container, frag)
            .commitAllowingStateLoss();

        }

    }

    @Override
    protected void onStop(){
        // onStop and onDestroy only delegate to the superclass and add no behaviour of their own.
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

}
