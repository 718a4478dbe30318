// Stand-in for the Facebook SDK class Session, written for this app because Facebook's
// sign-in and Graph servers can't be reached here. Signing in is immediate and always
// succeeds; the signed-in user is the one named by the me table of the graph data that
// Request reads (see Request).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session
{
	private static Session activeSession;

	private final String applicationId;
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;

	private Session(String applicationId)
	{
		this.applicationId = applicationId;
	}

	public static Session getActiveSession()
	{
		return activeSession;
	}

	public static void setActiveSession(Session session)
	{
		activeSession = session;
	}

	public List<String> getPermissions()
	{
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public SessionState getState()
	{
		return state;
	}

	public boolean isOpened()
	{
		return state.isOpened();
	}

	/** Signs in at once and reports OPENED to the request's callback. */
	public void openForRead(OpenRequest openRequest)
	{
		// Session state changes before the callback runs, and the callback runs synchronously
		// inside openForRead, whereas the SDK calls it back later from its login flow.
		state = SessionState.OPENED;
		if (openRequest != null && openRequest.callback != null)
		{
			openRequest.callback.call(this, state, null);
		}
	}

	/** Records the permissions; they are granted at once. */
	public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest)
	{
		for (String permission : newPermissionsRequest.permissions)
		{
			if (!permissions.contains(permission))
			{
				permissions.add(permission);
			}
		}
	}

	/** No sign-in activity is ever started, so no result belongs to this session. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder
	{
		private String applicationId;

		/**
		 * The context is ignored, so a Builder with no application ID gives a session with a null
		 * one, whereas the SDK reads the ID from the app manifest.
		 */
		public Builder(Context context)
		{
		}

		public Builder setApplicationId(String applicationId)
		{
			this.applicationId = applicationId;
			return this;
		}

		public Session build()
		{
			return new Session(applicationId);
		}
	}

	public static class OpenRequest
	{
		private StatusCallback callback;

		public OpenRequest(Activity activity)
		{
		}

		public OpenRequest setCallback(StatusCallback statusCallback)
		{
			this.callback = statusCallback;
			return this;
		}
	}

	public static class NewPermissionsRequest
	{
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions)
		{
			this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
		}
	}
}
