/*
 * Adds one action to the base remote control. An intent whose action is ACTION_MEOFRONT_POPULATION
 * becomes a MeofrontPopulation task, and every other action falls through to the superclass.
 */
package pt.belmeria.oitvremote.control;

import android.content.Intent;

import pt.belmeria.oitvremote.control.tasks.MeofrontPopulation;
import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbremote.control.STBRemoteControl;

public class OiTVRemoteControl extends STBRemoteControl {

	@Override
	public ThreadedTask onProcessIntent(Intent intent) {
		ThreadedTask task = null;
		if (intent.getAction().equals(ACTION_MEOFRONT_POPULATION)) {
			task = new MeofrontPopulation();
		} else {
			task = super.onProcessIntent(intent);
		}
		return task;
	}

	@Override
	public boolean shouldOverrideAction(String action) {
		boolean ret = false;
		// Claims the same action that onProcessIntent handles itself; any other action gets the
		// superclass answer.
		if (action.equals(ACTION_MEOFRONT_POPULATION)) {
			ret = true;
		} else {
			ret = super.shouldOverrideAction(action);
		}
		return ret;
	}
	
}
