/*
 * Receives a broadcast naming a class, a static method and up to four string arguments, and calls
 * that method by reflection inside this app. onReceive checks the extras one by one, drops
 * broadcasts whose package extra is not this app's package name, turns the optional JSON array in
 * params into strings, then picks a method signature by how many strings there are. Each failure
 * is logged, with USAGE or the error text, and the method returns without throwing.
 */
package com.galneno.controls.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.eclipsesource.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class Scheduler extends BroadcastReceiver
{

	public static final String TAG = "COMMON_SCHEDULER";

	public static final String USAGE = "\nIntent must contains:\n"
										+ "\t[string] package: package name (required)\n"
										+ "\t[string] class: class full name (required) { like com.example.MainActivity }\n"
										+ "\t[string] method: method name (required)\n"
										+ "\t[json array string] params: method arguments in json array format (optional)";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null)
		{
			Log.e(TAG, "No intent" + USAGE);
			return;
		}

		if (intent.getExtras() == null)
		{
			Log.e(TAG, "No intent extras" + USAGE);
			return;
		}

		// Each required key is checked twice, for presence and then for a non-empty value, so a
		// key mapped to an empty string is also rejected.
		if (!intent.getExtras().containsKey("package"))
		{
			Log.e(TAG, "No package in intent extras" + USAGE);
			return;
		}

		if (Strings.isEmptyOrNull(intent.getExtras().getString("package")))
		{
			Log.e(TAG, "Empty package in intent extras" + USAGE);
			return;
		}

		if (!intent.getExtras().containsKey("class"))
		{
			Log.e(TAG, "No class in intent extras" + USAGE);
			return;
		}

		if (Strings.isEmptyOrNull(intent.getExtras().getString("class")))
		{
			Log.e(TAG, "Empty class in intent extras" + USAGE);
			return;
		}

		if (!intent.getExtras().containsKey("method"))
		{
			Log.e(TAG, "No method in intent extras" + USAGE);
			return;
		}

		if (Strings.isEmptyOrNull(intent.getExtras().getString("method")))
		{
			Log.e(TAG, "Empty method in intent extras" + USAGE);
			return;
		}

		String package_name = intent.getExtras().getString("package");
		String class_name = intent.getExtras().getString("class");
		String method_name = intent.getExtras().getString("method");

		List<String> method_params_list = new ArrayList<String>();

		// An absent or empty params value leaves the list empty, which later selects the
		// no-argument method.
		String method_params_json = intent.getExtras().containsKey("params") ? intent.getExtras().getString("params") : null;

		// Only the package extra is compared with this app's package name; class_name is not
		// checked against it before Class.forName loads it.
		if (!Strings.NullToEmpty(package_name).equals(context.getPackageName()))
		{
			Log.e(TAG, "Broadcast is not for me");
			return;
		}

		if (!Strings.isEmptyOrNull(method_params_json))
		{
			try
			{
				JsonArray json = JsonArray.readFrom(method_params_json);
				for (int i = 0; i < json.size(); i++)
				{
					// String elements are unwrapped and other elements keep their JSON text, so
					// params ["a", 5, true] yields "a", "5", "true" and selects a three-String
					// signature.
					method_params_list.add(json.get(i).isString() ? json.get(i).asString() : json.get(i).toString());
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Json parse error\n" + ErrorHandler.PrintError(e));
				return;
			}
		}

		try
		{
			// The element count picks a lookup with that many String parameters; with five or more
			// elements only the first four are passed, to a four-String method.
			if (method_params_list.size() <= 0)
			{
				// Method.invoke ignores the receiver for a static method, so passing the Class
				// object works there; an instance method throws and lands in the catch below.
				Class.forName(class_name).getMethod(method_name, (Class[]) null).invoke(Class.forName(class_name), (Object[]) null);
			}
			else if (method_params_list.size() == 1)
			{
				Class.forName(class_name).getMethod(method_name, String.class).invoke(Class.forName(class_name),
						method_params_list.get(0));
			}
			else if (method_params_list.size() == 2)
			{
				Class.forName(class_name).getMethod(method_name, String.class, String.class)
						.invoke(Class.forName(class_name), method_params_list.get(0), method_params_list.get(1));
			}
			else if (method_params_list.size() == 3)
			{
				Class.forName(class_name).getMethod(method_name, String.class, String.class, String.class)
						.invoke(Class.forName(class_name), method_params_list.get(0), method_params_list.get(1), method_params_list.get(2));
			}
			else if (method_params_list.size() >= 4)
			{
				Class.forName(class_name).getMethod(method_name, String.class, String.class, String.class, String.class)
						.invoke(Class.forName(class_name), method_params_list.get(0), method_params_list.get(1), method_params_list.get(2),
								method_params_list.get(3));
			}
		}
		catch (Exception e)
		{
			// A missing class or method, an access failure and an exception thrown by the invoked
			// method all land here and are only logged.
			Log.e(TAG, "Reflection error\n" + ErrorHandler.PrintError(e));
		}
	}

}
