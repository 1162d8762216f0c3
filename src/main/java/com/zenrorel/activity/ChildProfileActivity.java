/*
 * Loads the child profile from the web service and shows it in a form, then sends edits back. It
 * also binds and starts the locking service if that service is not yet running. setData disables
 * the form through setWaitingState and calls childLoadData. LoadDataResponder fills the fields and
 * both spinners, keeps gradesData and caches the values in PersistentDataManager. saveData
 * validates the name and sends childUpdateData; SaveDataResponder stores the sent values locally,
 * requests a sync and handles the first-run step. Both responders do nothing once isDestroyed is
 * set.
 */
package com.zenrorel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovo.zenrorel.R;
import com.zenrorel.DeviceInfo;
import com.zenrorel.LogMy;
import com.zenrorel.Validation;
import com.zenrorel.boot.ServiceHelper;
import com.zenrorel.data.DB;
import com.zenrorel.data.FirstStartupProgress;
import com.zenrorel.data.PersistentDataManager;
import com.zenrorel.web.datamodel.ChildProfileData;
import com.zenrorel.web.responder.WebserviceResponder;
import com.zenrorel.web.service.WebMethods;
import com.zenrorel.web.service.WebserviceError;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the child's name, grade, questions per unlock and emergency number through the web
 * service. During the first-run CHILD_PROFILE step it has no back button and moves on to the app
 * list after a successful save.
 */
public class ChildProfileActivity extends ParentBaseActivity {
	/**
	 * Set in onDestroy; web callbacks that arrive after that return at once without touching
	 * views.
	 */
	private boolean isDestroyed = false;
	/**
	 * Set by the grade spinner's listener; after a successful save it asks for the stored
	 * questions to be purged.
	 */
	private boolean gradeChanged = false;
	private EditText edit_name;
	private Spinner spin_grade;
	private Spinner spin_questionsToUnlock;
	private EditText edit_phone;
	private Button btn_save;
	private Button btn_back;
	private ProgressBar progress_bar;
	private WebMethods webMethods;
	/**
	 * Non-null only when onCreate bound the service, so onDestroy unbinds only in that case.
	 */
	ServiceConnection serviceConn;
	//--------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.isDestroyed = false;
		this.gradeChanged = false;
		
		setContentView(R.layout.layout_child_profile);
		setUI();
		setData();
		
        ServiceHelper sh = new ServiceHelper(getApplicationContext());
        // startService follows the bind so that the service stays started after onDestroy unbinds.
        if(!sh.isMyServiceRunning(ServiceHelper.getStartService())){
        	serviceConn = sh.lockingServiceConn;
        	Intent intent = new Intent(this, ServiceHelper.getStartService());
			bindService(intent,serviceConn, Context.BIND_ABOVE_CLIENT);
        	startService(intent);
        }
	}
	//--------------------------------------------------------------------------------
	private void setUI() {
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		btn_back = (Button) findViewById(R.id.btn_back);
		
		PersistentDataManager dataman = new PersistentDataManager(this);
		// During the first-run CHILD_PROFILE step the back button is hidden and never gets a
		// listener, so the user has to save to go on.
		if(dataman.isFirstStartupProgress(FirstStartupProgress.CHILD_PROFILE)){
			btn_back.setVisibility(Button.INVISIBLE);
		}else{
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChildProfileActivity.this.finish();
				}
			});
		}
		edit_name = (EditText) findViewById(R.id.edit_name);
		spin_grade = (Spinner) findViewById(R.id.spin_grade);
		// Making the spinners focusable in touch mode lets requestFocus move focus from grade to
		// question count to phone.
		spin_grade.setFocusable(true);
		spin_grade.setFocusableInTouchMode(true);
		
		spin_questionsToUnlock = (Spinner) findViewById(R.id.spin_number_of_questions_to_unlock);
		spin_questionsToUnlock.setFocusable(true);
		spin_questionsToUnlock.setFocusableInTouchMode(true);
		spin_questionsToUnlock.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				 // Picking a question count moves focus on to the emergency number.
				 edit_phone.requestFocus();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		edit_phone = (EditText) findViewById(R.id.edit_emergency_number);
		edit_phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// The keyboard's GO action saves, the same as the save button.
				if(actionId == EditorInfo.IME_ACTION_GO){
					ChildProfileActivity.this.saveData();
					return true;
				}
				return false;
			}
		});
		
		btn_save = (Button) findViewById(R.id.btn_save);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "BradBunR.ttf");
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setTypeface(font);
		btn_save.setTypeface(font);
		
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChildProfileActivity.this.saveData();
			}
		});
		
		// validate the name while it is being typed
		edit_name.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The return value is dropped here; checkValidation calls hasText again at save
				// time.
				Validation.hasText(edit_name);
			}
		});
	}
	//--------------------------------------------------------------------------------
	// get child profile data from web service
	private void setData() {
		// The form stays disabled until one of LoadDataResponder's callbacks runs.
		setWaitingState(true);

		webMethods = new WebMethods(this);
		webMethods.childLoadData(DeviceInfo.getDeviceId(this),new LoadDataResponder());
	}
	//--------------------------------------------------------------------------------
	private boolean checkValidation() {
		boolean ret = true;
		if (!Validation.hasText(edit_name))
			ret = false;
		return ret;
	}
	//--------------------------------------------------------------------------------
	// send child profile data to web service
	private void saveData() {
		if (this.checkValidation()) {
			String childName	= edit_name.getText().toString();
			// Needs gradesData, which is only filled once the load succeeds; saving is disabled
			// until then by setWaitingState, and stays off after a failed load.
			int    gradeId		= gradesData.get(spin_grade.getSelectedItemPosition()).getId();
			// The spinner items are the strings "1" to "10" built in LoadDataResponder, so this
			// parses one of them.
			int    questionCount= Integer.parseInt(spin_questionsToUnlock.getSelectedItem().toString());
			String parentPhone	= edit_phone.getText().toString();
			
			// Disables the form and the save button until SaveDataResponder answers, so the data
			// cannot be sent twice.
			setWaitingState(true);
			
			ChildProfileData profileData = new ChildProfileData();
			profileData.setChildName(childName);
			profileData.setGradeId(gradeId);
			profileData.setQuestionsToAsk(questionCount);
			profileData.setEmergencyNumber(parentPhone);
			
			// SaveDataResponder reuses this instance for justSync.
			webMethods = new WebMethods(this);
			webMethods.childUpdateData(DeviceInfo.getDeviceId(this),profileData,new SaveDataResponder());
		}
	}
	//--------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		if(serviceConn!=null) unbindService(serviceConn);
		super.onDestroy();
		this.isDestroyed = true;
	}
	//--------------------------------------------------------------------------------
	protected void setWaitingState(boolean value) {
		// true shows the progress bar, disables every input and dims it to 0.8 alpha; false
		// reverses this. The back button is left unchanged.
		progress_bar.setVisibility(value ? ProgressBar.VISIBLE: ProgressBar.GONE);

		edit_name.setEnabled(!value);
		edit_name.setAlpha(value ? 0.8f : 1.0f);

		spin_grade.setEnabled(!value);
		spin_grade.setAlpha(value ? 0.8f : 1.0f);
		
		spin_questionsToUnlock.setEnabled(!value);
		spin_questionsToUnlock.setAlpha(value ? 0.8f : 1.0f);

		edit_phone.setEnabled(!value);
		edit_phone.setAlpha(value ? 0.8f : 1.0f);
		
		btn_save.setEnabled(!value);
	}
	//--------------------------------------------------------------------------------
	private List<ChildProfileData.GradeData> gradesData;
	//--------------------------------------------------------------------------------
	private class LoadDataResponder extends
			WebserviceResponder<ChildProfileData> {
		//--------------------------------------------------------------------------------
		@Override
		public void onSuccess(ChildProfileData responseData) {
			if (isDestroyed) {
				return;
			}

			setWaitingState(false);
			edit_name.setText(responseData.getChildName());
			edit_phone.setText(responseData.getEmergencyNumber());

			gradesData = responseData.getGradeData();
			
			ArrayList<String> gradeLabels = new ArrayList<String>();
			// Example: grade ids 3, 5 and 7 with a response grade id of 5 give position 1. With no
			// match, the first grade stays selected.
			int j = 0;
			int position = 0;
			for (ChildProfileData.GradeData gradeData : gradesData) {
				gradeLabels.add(gradeData.getName());
				if (gradeData.getId() == responseData.getGradeId()) {
					position = j;
				}
				j++;
			}
			spin_grade.setAdapter(new ArrayAdapter<String>(ChildProfileActivity.this,R.layout.layout_spinner_item_text, gradeLabels));
			spin_grade.setSelection(position, false);

			// Attached after the initial setSelection.
			spin_grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
					spin_questionsToUnlock.requestFocus();
					gradeChanged = true;
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			ArrayList<String> questionsCountLabels = new ArrayList<String>();
			position = 0;
			// Builds the labels 1 to 10. A questionsToAsk of 4 selects position 3, and a value
			// outside 1 to 10 leaves "1" selected.
			for (j = 0; j < 10; j++) {
				questionsCountLabels.add(Integer.toString(j + 1));
				if (j+1 == responseData.getQuestionsToAsk()) {
					position = j;
				}
			}
			spin_questionsToUnlock.setAdapter(new ArrayAdapter<String>(ChildProfileActivity.this,R.layout.layout_spinner_item_text, questionsCountLabels));
			spin_questionsToUnlock.setSelection(position, false);
			
			// Caches the server's values locally as soon as they load.
			PersistentDataManager dataman = new PersistentDataManager(ChildProfileActivity.this);
			dataman.setCountQuestionsToAsk(responseData.getQuestionsToAsk());
			dataman.setGradeId(responseData.getGradeId());
			dataman.setEmergencyNumber(responseData.getEmergencyNumber());
		}
		//--------------------------------------------------------------------------------
		@Override
		public void onErrors(List<WebserviceError> errors) {
			if (isDestroyed) {
				return;
			}
			setWaitingState(false);
			// Without the grade list there is nothing to save.
			btn_save.setEnabled(false);

			for (WebserviceError error : errors) {
				// Only a network failure is shown to the user, and it closes the screen; other
				// load errors leave the form empty and enabled, with save off.
				if(error == WebserviceError.IO_EXCEPTION){
					Toast.makeText(ChildProfileActivity.this,R.string.check_internet_connection, Toast.LENGTH_SHORT).show();
					ChildProfileActivity.this.finish();
					return;
				}
			}
		}
	}
	//--------------------------------------------------------------------------------
	private class SaveDataResponder extends
			WebserviceResponder<ChildProfileData> {
		//--------------------------------------------------------------------------------
		@Override
		public void onSuccess(ChildProfileData responseData) {
			if (isDestroyed) {
				return;
			}
			PersistentDataManager dataman = new PersistentDataManager(ChildProfileActivity.this);
			
			// The stored values come from the form as sent, not from responseData.
			dataman.setEmergencyNumber(edit_phone.getText().toString());
			
			// The spinner position is mapped back to a grade id through gradesData.
			int gradeId = gradesData.get(spin_grade.getSelectedItemPosition()).getId();
			dataman.setGradeId(gradeId);
			
			// A parse failure is logged and reported, and the rest of the save still goes on.
			try{
				dataman.setCountQuestionsToAsk(Integer.parseInt(spin_questionsToUnlock.getSelectedItem().toString()));
			}catch(NumberFormatException nfe){
				LogMy.e("COULD NOT PARSE QUESTIONS TO UNLOCK", nfe.toString());
				LogMy.exc(nfe, new DB(ChildProfileActivity.this), dataman);
			}
			
			if(gradeChanged) dataman.setMustPurgeQuestions(true);
			// Passes a null responder, so nothing here handles the sync's result.
			webMethods.justSync(DeviceInfo.getDeviceId(ChildProfileActivity.this), null);
			
			// First-run CHILD_PROFILE moves to APPLICATIONS and goes on to app selection; otherwise
			// the form stays open and is enabled again.
			if(dataman.isFirstStartupProgress(FirstStartupProgress.CHILD_PROFILE)){
				dataman.setFirstStartupProgress(FirstStartupProgress.APPLICATIONS);
				startActivity(new Intent(ChildProfileActivity.this,ApplicationListActivity.class));
				ChildProfileActivity.this.finish();
			}else{
				setWaitingState(false);
			}
			
			Toast.makeText(ChildProfileActivity.this,getResources().getString(R.string.success_save_profile),Toast.LENGTH_SHORT)
					.show();
		}
		//--------------------------------------------------------------------------------
		@Override
		public void onErrors(List<WebserviceError> errors) {
			if (isDestroyed) {
				return;
			}

			setWaitingState(false);

			for (WebserviceError error : errors) {
				// Each returned error is shown in its own toast.
				Toast.makeText(ChildProfileActivity.this,error.getDescription(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
