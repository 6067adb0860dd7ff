/*
 * Base screen for forum forms. The constructor of a subclass fixes the hints and button text,
 * onCreate builds the fields from them, and each tap on the button starts a SubmitTask that runs
 * the subclass's submit off the main thread. The outcome is either closing with RESULT_FIRST_USER
 * or a toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.defence.news.update.R;

import app.core.data.forum.ForumModule;
import app.core.service.ForumRepository;
import app.core.support.BackgroundTask;
import app.core.util.ErrorLogger;

/**
 * A form of up to three fields whose submission goes to the forum server in the background: on
 * success the screen returns RESULT_FIRST_USER and closes; a refusal shows the server's message.
 * A field whose hint is 0 is hidden.
 */
public abstract class ForumFormActivity extends AppCompatActivity
{
	public ApplicationContext app;
	public long moduleId;
	public ForumModule module;
	public EditText firstField;
	public EditText subjectField;
	public EditText bodyField;
	/**
	 * Indices 0 to 2 are the string resources for the three field hints, and index 3 is the submit
	 * button's text.
	 */
	public final int[] hints;

	public ForumFormActivity(int firstHint, int subjectHint, int bodyHint, int submitText)
	{
		hints =new int[]{firstHint, subjectHint, bodyHint, submitText};
	}

	/** Runs in the background with the three fields' text. */
	public abstract ForumRepository.TaskResult<?> submit(String first, String subject, String body) throws Exception;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_form);
		app =(ApplicationContext) getApplicationContext();
		// A missing extra gives module id 0, which getForumModule then creates like any other id.
		moduleId =getIntent().getLongExtra("ARG_MODULE_ID", 0);
		module =app.forumManager.getForumModule(moduleId);
		firstField =setUp(R.id.form_first, hints[0]);
		subjectField =setUp(R.id.form_subject, hints[1]);
		bodyField =setUp(R.id.form_body, hints[2]);
		Button submitButton =findViewById(R.id.form_submit);
		submitButton.setText(hints[3]);
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				new SubmitTask().execute();
			}
		});
	}

	private EditText setUp(int id, int hint)
	{
		EditText field =findViewById(id);
		if (hint ==0)
		{
			field.setVisibility(View.GONE);
		}
		else
		{
			field.setHint(hint);
		}
		return field;
	}

	public class SubmitTask extends BackgroundTask<Void, Void, ForumRepository.TaskResult<?>>
	{
		/**
		 * These initialisers run when the task is built on the main thread at the tap, so the work
		 * uses a snapshot of the fields and never touches the views.
		 */
		public String first =firstField.getText().toString();
		public String subject =subjectField.getText().toString();
		public String body =bodyField.getText().toString();

		@Override
		public ForumRepository.TaskResult<?> doInBackground(Void... params)
		{
			try
			{
				return submit(first, subject, body);
			}
			catch (Exception ex)
			{
				// Any failure, from the network or from the subclass, is logged and becomes null,
				// which onPostExecute shows as the standard error.
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumRepository.TaskResult<?> result)
		{
			if (result !=null && result.success)
			{
				setResult(RESULT_FIRST_USER);
				finish();
			}
			else
			{
				// The server's text is used only when it is non-empty, so a refusal without
				// result_text, or a thrown error, shows the standard message.
				String message =result !=null && result.errorMessage.length() > 0 ? result.errorMessage : getString(R.string.standard_error_message);
				Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
