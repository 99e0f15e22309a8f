package info.dataset.commonlib;

import android.app.Activity;
import android.view.View;

/**
 * Static helpers for finding the views of an activity.
 */
public final class cl_ViewUtils
{
	// The frame holding what the activity passed to setContentView.
	public static View getRootView(Activity activity)
	{
		return activity.findViewById(android.R.id.content);
	}
}
