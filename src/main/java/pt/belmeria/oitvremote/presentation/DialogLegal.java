/*
 * Asks the user to accept or refuse the legal terms and reports the answer through the LegalChoice
 * callback: true from the accept button, false from the other one. Either button then dismisses
 * the dialog. If no listener is set, the choice is not reported anywhere.
 */
package pt.belmeria.oitvremote.presentation;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.templates.DialogTemplate;

public class DialogLegal extends DialogTemplate {
	
	public interface LegalChoice {
		public void onLegalChoice(boolean choice);
	}
	
	
	LegalChoice choicelistener;
	
	
	public DialogLegal(Context context) {
		super(context);
		
		setTitle(R.string.dialoglegal_title);
		
		setContentView(R.layout.dialoglegal);
		
		Button accept = (Button)findViewById(R.id.buttonlegalaccept);
		accept.setOnClickListener(acceptlistener);
		
		// The button with the conditions id is the refusal: it reports false before dismissing the
		// dialog.
		Button refuse = (Button)findViewById(R.id.buttonlegalconditions);
		refuse.setOnClickListener(refuselistener);
	}
	
	/**
	 * Replaces any earlier listener. Only a listener set before a button is pressed receives that
	 * choice.
	 */
	public void setOnLegalChoiceListener(LegalChoice lchoice) {
		choicelistener = lchoice;
	}
	
	
	View.OnClickListener acceptlistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (choicelistener != null)
				choicelistener.onLegalChoice(true);
			DialogLegal.this.dismiss();
		}
	};
	
	View.OnClickListener refuselistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (choicelistener != null)
				choicelistener.onLegalChoice(false);
			DialogLegal.this.dismiss();
		}
	};
	
	
}
