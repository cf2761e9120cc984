/*
 * Shows the post-registration screen with two tappable images that share one click listener. The
 * start image opens LogInActivity with a findDoctor flag set to true, clearing activities above
 * it; the prompt image opens an instruction dialog whose own button closes it. The shown dialog is
 * kept in a field so that button can reach and dismiss it.
 */
package com.jalriza.healthtree.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jalriza.healthtree.R;

public class RegisterSuccessActivity extends BaseActivity {
    private ImageView ivStart;
    private ImageView ivPrompt;
    /**
     * Set when the instruction dialog is shown and reset to null once its button dismisses it; the
     * null check stops a second dismiss.
     */
    private Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_success);
        findViews();
        addListener();
    }
    private void addListener() {
        ivStart.setOnClickListener(listener);
        ivPrompt.setOnClickListener(listener);
    }

    private View.OnClickListener listener=new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.ivStart:
                Intent intent=new Intent(RegisterSuccessActivity.this,LogInActivity.class);
                Bundle bundle=new Bundle();
                bundle.putBoolean("findDoctor", true);
                intent.putExtras(bundle);
                // With CLEAR_TOP, an existing LogInActivity in the task is brought forward and the
                // activities above it, including this one, are finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.ivPrompt:
                AlertDialog.Builder builder =new AlertDialog.Builder(RegisterSuccessActivity.this);
                // Inflated with no parent because the builder attaches the view as the dialog's
                // content.
                View viewInstruction=LayoutInflater.from(RegisterSuccessActivity.this).inflate(R.layout.instruction_dialog, null);
                Button btn=(Button) viewInstruction.findViewById(R.id.btn);
                btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if(null!=dialog){
                            dialog.dismiss();
                            dialog=null;
                        }
                    }
                });
                builder.setView(viewInstruction);
                dialog=builder.create();
                dialog.show();
                break;
            }
        }
    };
    private void findViews(){
        ivStart=(ImageView) findViewById(R.id.ivStart);
        ivPrompt=(ImageView) findViewById(R.id.ivPrompt);
    }
}
