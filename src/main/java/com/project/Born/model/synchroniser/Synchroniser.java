/*
 * Keeps a local SQLite copy of remote content up to date by polling a retrieve API through local
 * broadcasts. A background loop asks for changes since the stored last edit time, then waits while
 * `syncing` is set. The response receiver rewrites categories, channel rows, relationship and grid
 * tables, and starts image downloads. It then saves the newest edit time and announces completion;
 * the error receiver only ends the wait. `running` and `syncing` are shared between the worker
 * thread and the receivers. The next request may only go out after one of the receivers clears
 * `syncing`.
 */
package com.project.Born.model.synchroniser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.project.Born.BornToMoveApp;
import com.project.Born.model.Constants;
import com.project.Born.model.database.Database;
import com.project.Born.model.database.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Synchroniser extends Thread
{
	/**
	 * Gates the verbose logging of each query and step; the result of a sync does not depend on
	 * it.
	 */
	boolean SYNC_DEBUG = true;
	
	BornToMoveApp app;
	Database database;
	/**
	 * Both flags are volatile because receivers write them from the main thread while the worker
	 * thread reads them in its loops.
	 */
	volatile boolean running, syncing;
	
	/**
	 * Receivers are registered here, before any request is sent, so the reply to the first `_sync`
	 * broadcast cannot be missed.
	 */
	public Synchroniser(BornToMoveApp application_ref, Database db)
	{
		app = application_ref;
		database = db;
		
		LocalBroadcastManager.getInstance(app).registerReceiver(api_returned_receiver, new IntentFilter(Constants.NOTIFICATION_API_RETURNED));
		LocalBroadcastManager.getInstance(app).registerReceiver(api_errored_receiver, new IntentFilter(Constants.NOTIFICATION_API_ERRORED));
	}
	
	/**
	 * Must be called at most once, because a Thread can only be started once and a second
	 * `start()` throws.
	 */
	public void sync()
	{
		running = true;
		setPriority(Thread.MIN_PRIORITY);
		start();
	}
	
	/**
	 * The loop ends only after its current sleep finishes. Resetting the stored time to 0 means a
	 * later sync requests all data again.
	 */
	public void stopSync()
	{
		running = false;
		setLastEditTime(0);
	}
	
	/**
	 * One cycle is: send the request, poll every 10 s until a receiver clears `syncing`, then
	 * pause 45 s. An interrupt during sleep is logged and the loop goes on while `running` is
	 * true.
	 */
	public void run()
	{
		while (running)
		{
			_sync();
			
			try
			{
				while (syncing) { Log.v(Constants.LOGTAG, "Syncing..."); Thread.sleep(10000); }
				
				Log.v(Constants.LOGTAG, "Waiting..."); Thread.sleep(45000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * `syncing` is set before the broadcast goes out, so a fast reply that clears it cannot be
	 * overwritten afterwards. Example: with a stored time of 0 the request carries the single
	 * parameter value "0".
	 */
	private void _sync()
	{
		syncing = true;
		
		int last_edit_time = getLastEditTime();
		if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Sync: from last_edit_time " + last_edit_time); }
		
		Intent i = new Intent(Constants.NOTIFICATION_CALL_API);
		i.putExtra(Constants.NOTIFICATION_PARAM_API_NAME, Constants.API_RETRIEVE);
		i.putExtra(Constants.NOTIFICATION_PARAM_PARAM_NAMES, new String[] { Constants.API_RECIEVE_PARAM_FROM });
		i.putExtra(Constants.NOTIFICATION_PARAM_PARAM_VALUES, new String[] { last_edit_time+"" });
		LocalBroadcastManager.getInstance(app).sendBroadcast(i);
	}
	
	/**
	 * Delivered on the main thread by LocalBroadcastManager, so all parsing and database writes
	 * below run there.
	 */
	private BroadcastReceiver api_returned_receiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			Log.v(Constants.LOGTAG, "APIController: apiRequestReturned");

			String api_name = intent.getStringExtra(Constants.NOTIFICATION_PARAM_API_NAME);
			String results = intent.getStringExtra(Constants.NOTIFICATION_PARAM_RESPONSE);
			
			// Replies to other APIs share this notification and must not be treated as sync data.
			if (api_name.equals(Constants.API_RETRIEVE) == false)
			{
				return;
			}
			
			if (running == false)
			{
				return;
			}
						
			Log.v(Constants.LOGTAG, "Successful sync with " + results);
			
			try
			{
				// `updated_table_dates` collects, per channel table, the highest edit_date seen,
				// e.g. {"news":{"last_edit_time":1700}}.
				JSONObject r = new JSONObject(results);
				JSONObject updated_table_dates = new JSONObject();
				
				JSONArray categories = r.getJSONArray("categories");
				if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Deleting categories"); }
				// Categories are replaced wholesale on every sync, so the reply must always carry
				// the full category list.
				database.query("DELETE FROM _categories");
				
				if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Importing categories"); }
				for (int i = 0; i < categories.length(); i++)
				{
					JSONObject category = categories.getJSONObject(i);
					
					int cat_id = category.getInt("cat_id");
					String cat_name = category.getString("cat_name");
					String cat_url_title = category.getString("cat_url_title");
					int group_id = category.getInt("group_id");
					int parent_id = category.getInt("parent_id");
					int cat_order = category.getInt("cat_order");
					String cat_description = category.getString("cat_description");
					
					// Text values are passed through `addslashes` because they are spliced into
					// the SQL string rather than bound.
					cat_name = database.addslashes(cat_name);
					cat_url_title = database.addslashes(cat_url_title);
					cat_description = database.addslashes(cat_description);
					
					String category_insert = "INSERT INTO _categories " +
								"(cat_id, cat_name, cat_url_title, group_id, parent_id, cat_order, cat_description) " +
								"VALUES (" + cat_id + ", '" + cat_name + "', '" + cat_url_title + "', " +
										group_id + ", " + parent_id + ", " + cat_order + ", " +
										"'" + cat_description + "')";
					
					if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, category_insert); }
					database.query(category_insert);
				}
				
				ArrayList<String> table_names = new ArrayList<String>();
				ArrayList<String> fieldnames = new ArrayList<String>();
				fieldnames.add("name");
				
				ArrayList<String> fieldtypes = new ArrayList<String>();
				fieldtypes.add("VARCHAR");
				
				String[] fieldvalues = new String[] { "table" };
				// The names of existing tables decide later which channels, grid fields and closed
				// lists can be written.
				Result tables = database.query("SELECT `name` FROM sqlite_master WHERE type=?", fieldnames, fieldtypes, fieldvalues);

				for (int i = 0; i < tables.results.length(); i++)
				{
					JSONObject t = tables.results.getJSONObject(i);
					String table_name = t.getString("name");
					table_names.add(table_name);
					Log.v(Constants.LOGTAG, "table_name = " + table_name);
				}
				
				JSONObject entries = r.getJSONObject("entries");
				
				// Known field names we should ignore
				ArrayList<String> response_fields = new ArrayList<String>( Arrays.asList("entry_id", "edit_date", "entry_date", "title", "url_title", "categories") );
				
				Iterator<String> entry_channels = entries.keys();
				while (entry_channels.hasNext())
				{
					String table_name = entry_channels.next();
					
					// Open channel keys need their own table. Closed keys are instead checked
					// against their base table below.
					if (table_name.endsWith("_closed") == false)
					{
						if (table_names.contains(table_name) == false)
						{
							Log.v(Constants.LOGTAG, "Table not found for " + table_name);
							continue;
						}
						else
						{
							Log.v(Constants.LOGTAG, "Table exists for " + table_name);
						}
					}
					
					// A key such as "news_closed" holds entry ids to remove from "news" and from
					// _category_posts.
					if (table_name.endsWith("_closed"))
					{
						JSONArray closed_entries = entries.getJSONArray(table_name);
						
						String closed_table = table_name.replace("_closed", "");
						
						if (table_names.contains(closed_table) == false)
						{
							Log.v(Constants.LOGTAG, "Closing: Table not found for " + table_name);
							continue;
						}
						else
						{
							Log.v(Constants.LOGTAG, "Closing Table exists for " + table_name);
						}
						
						for (int e = 0; e < closed_entries.length(); e++)
						{
							int entry_id = closed_entries.getInt(e);
							
							if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Deleting entry id " + entry_id + " from " + closed_table); }
							String query = "DELETE FROM " + closed_table + " WHERE entry_id = " + entry_id;
							database.query(query);
							
							if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Deleting entry id " + entry_id + " from _category_posts"); }
							query = "DELETE FROM _category_posts WHERE entry_id = " + entry_id;
							database.query(query);
						}
						
						continue;
					}
					
					// Column names let the field loop drop values that have no column and no grid
					// table.
					JSONArray new_entries = entries.getJSONArray(table_name);
					ArrayList<String> channel_fields = database.getTableColumnsNames(table_name);
					Log.v(Constants.LOGTAG, "channel_fields = " + channel_fields.toString());
					
					for (int e = 0; e < new_entries.length(); e++)
					{
						JSONObject entry = new_entries.getJSONObject(e);
						int entry_id = entry.getInt("entry_id");
						int entry_date = entry.getInt("entry_date");
						int edit_date = entry.getInt("edit_date");
						String title = entry.getString("title");
						String url_title = entry.getString("url_title");
						
						JSONObject updated_table = null;
						try { updated_table = updated_table_dates.getJSONObject(table_name); } catch (JSONException ignored) { }

						// Example: entries in one table with edit dates 1650 and then 1700 leave
						// 1700 stored for that table; a later 1600 changes nothing.
						int current_last_edit_time = updated_table != null? updated_table.getInt("last_edit_time") : 0;
						if (edit_date > current_last_edit_time)
						{
							updated_table = new JSONObject();
							updated_table.put("last_edit_time", edit_date);
							updated_table_dates.put(table_name, updated_table);
							
							Log.v(Constants.LOGTAG, "last_edit_time for " + table_name + " is now " + edit_date);
						}
						
						JSONArray entry_categories = entry.getJSONArray("categories");
						// Category links for the entry are deleted and re-added, so categories
						// removed on the server disappear locally.
						String posts_query = "DELETE FROM _category_posts WHERE entry_id = " + entry_id;
						database.query(posts_query);
						
						for (int c = 0; c < entry_categories.length(); c++)
						{
							posts_query = "INSERT INTO _category_posts (entry_id, cat_id, channel) VALUES (" +
									entry_id + ", " + entry_categories.getInt(c) + ", '" + table_name + "')";
							
						if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Adding category posts for " + entry_id + " in " + table_name + ": " + posts_query); }
							database.query(posts_query);
						}

						// Delete followed by insert acts as an upsert keyed on entry_id.
						String query = "DELETE FROM `" + table_name + "` WHERE entry_id = " + entry_id;
						database.query(query);
						
						query = "INSERT INTO `" + table_name + "` ";
						
						String fields = "";
						String values = "";

						// These five columns are always present, so the trailing-comma trim
						// further down always has text to cut.
						fields += "`entry_id`,";
						values += entry_id + ",";

						fields += "`entry_date`,";
						values += entry_date + ",";

						fields += "`edit_date`,";
						values += edit_date + ",";
						
						title = database.addslashes(title);
						fields += "`title`,";
						values += "'" + title + "',";

						url_title = database.addslashes(url_title);
						fields += "`url_title`,";
						values += "'" + url_title + "',";

						Iterator<String> fill_fields = entry.keys();
						while (fill_fields.hasNext())
						{
							String field_name = fill_fields.next();
							
							if (response_fields.contains(field_name))
							{
								continue;
							}
							
							// A field is kept only if the channel has a column for it or a
							// matching "<table>_grid_<field>" table exists; otherwise it is
							// skipped.
							if (channel_fields.contains(field_name))
							{
								// Can insert directly into channel
							}
							else
							{
								if (table_names.contains(table_name + "_grid_" + field_name))
								{
									// It is a grid field (repeater). Add a grid table
								}
								else
								{
									// Can't insert
									continue;
								}
							}
							
							Object o = entry.get(field_name);
							if (o instanceof String)
							{
								String value = (String)o;
								
								// Example: a value of API_URL followed by
								// "/images/uploads/a/b.jpg" gives the directory
								// "/images/uploads/a" and the filename "/b.jpg". The file is saved
								// under the app files dir, and the stored value becomes
								// "/images/uploads/a/b.jpg".
								if (value.startsWith(Constants.API_URL) && value.contains("/images/uploads"))
								{
									ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
									File uploadDir = new File(cw.getFilesDir().getAbsolutePath());
									
									String api_url_trimmed = value.replace(Constants.API_URL, "");
									String relative_file_path = api_url_trimmed.substring(0, api_url_trimmed.lastIndexOf(File.separator));
									File dir = new File(uploadDir + relative_file_path);
									
									// Canonical containment is checked for both the directory and
									// the final file, so a path using ".." cannot create folders
									// or write files outside the files dir.
									boolean within_upload_dir = isInsideDirectory(uploadDir, dir);
									if (within_upload_dir && !dir.exists()) { dir.mkdirs(); }
									
									String filename = value.substring(value.lastIndexOf(File.separator), value.length());
									
									String local_file_path = uploadDir + relative_file_path + filename;
									String remote_file_location = value;
									
									// The download runs on its own thread and the row is written
									// without waiting for it. A failed download is only logged.
									Thread downloadThread = new Thread(new Runnable() {
										public void run() {
											try
											{
												URL url = new URL(remote_file_location);
										        InputStream in = url.openStream();
										        OutputStream out = new FileOutputStream(local_file_path);
										        
										        byte[] buf = new byte[1024];
										        int len;
										        while ((len = in.read(buf, 0, 1024)) >= 0) {
										            out.write(buf, 0, len);
										        }

										        out.close();
										        in.close();
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
										}
									});
									if (within_upload_dir && isInsideDirectory(uploadDir, new File(local_file_path)))
									{
										downloadThread.start();
									}
									
									// The stored value is the server-relative path, which matches
									// the local path under the files dir.
									value = value.replace(Constants.API_URL, "");
								}
								
								field_name = database.addslashes(field_name);
								fields += "`" + field_name + "`,";
								value = database.addslashes(value);
								values += "'" + value + "',";
							}
							else if (o instanceof Integer || o instanceof Long)
							{
								// Integer, Long and Double values go in unquoted. Values of other
								// types, such as booleans, objects or JSON null, are not written.
								Number value = (Number)o;
								field_name = database.addslashes(field_name);
								fields += "`" + field_name + "`,";
								values += value + ",";
							}
							else if (o instanceof Double)
							{
								Double value = (Double)o;
								field_name = database.addslashes(field_name);
								fields += "`" + field_name + "`,";
								values += value + ",";
							}
							else if (o instanceof JSONArray)
							{
								JSONArray field_array = (JSONArray)o;
								
								// Relationship field (string ids) or Grid field (row objects)
								if (field_array.length() == 0)
								{
									continue;
								}
								
								// The type of the first element decides the kind: strings are
								// related entry ids, objects are grid rows.
								boolean is_string = field_array.get(0) instanceof String;
								if (is_string)
								{
									String rel_field = table_name + "_rel_" + field_name;
									
									// Delete old entries
									String rel_query = "DELETE FROM `" + rel_field + "` WHERE parent_id = " + entry_id;
									database.query(rel_query);
									
									for (int j = 0; j < field_array.length(); j++)
									{
										String name = field_array.getString(j);
										// Each id string must parse as an int, or `parseInt`
										// throws NumberFormatException, which the JSONException
										// catch below does not handle.
										rel_query = "INSERT INTO " + rel_field + " (`parent_id`, `child_id`) VALUES (" +
												entry_id + ", " + Integer.parseInt(name) + ")";
										if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Inserting relationship in " + rel_field + ": " + rel_query); }
										database.query(rel_query);
									}
								}
								else
								{
									String grid_table = table_name + "_grid_" + field_name;
									
									// Delete old entries
									String remove_query = "DELETE FROM `" + grid_table + "` WHERE entry_id = " + entry_id;
									// All grid rows for the entry are cleared before the current
									// rows are inserted, so rows removed on the server disappear.
									database.query(remove_query);
									
									for (int j = 0; j < field_array.length(); j++)
									{
										JSONObject row_data = field_array.getJSONObject(j);
										
										String grid_query = "INSERT INTO `" + grid_table + "` ";
										
										String grid_fields = "`entry_id`,";
										String grid_values = entry_id + ",";

										Iterator<String> grid_fill_fields = row_data.keys();
										while (grid_fill_fields.hasNext())
										{
											String grid_field_name = grid_fill_fields.next();
											// row_order is never written to the grid table. Only
											// String and JSONArray values in a row are used;
											// values of other types are skipped.
											if (grid_field_name.equals("row_order"))
											{
												continue;
											}
											
											Object o2 = row_data.get(grid_field_name);
											if (o2 instanceof String)
											{
												String grid_string = (String)o2;
												
												grid_field_name = database.addslashes(grid_field_name);
												grid_fields += "`" + grid_field_name + "`,";
											
												grid_string = database.addslashes(grid_string);
												grid_values += "'" + grid_string + "',";
											}
											else if (o2 instanceof JSONArray)
											{
												JSONArray ids_array = (JSONArray)o2;
												String rel_table = grid_table + "_rel_" + grid_field_name;
												
												// Delete old entries
												remove_query = "DELETE FROM `" + rel_table + "` WHERE parent_id = " + entry_id + " AND `row_id` = " + row_data.getInt("row_id");
												database.query(remove_query);

												for (int i = 0; i < ids_array.length(); i++)
												{
													int id = ids_array.getInt(i);
													
													String rel_query = "INSERT INTO " + rel_table + " (`parent_id`, `row_id`, `child_id`) VALUES (" +
															entry_id + ", " + row_data.getInt("row_id") + ", " + id + ")";
													
													if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Inserting relationship into " + rel_table + ": " + rel_query); }
													database.query(rel_query);
												}
											}
										}

										// This is safe because grid_fields always starts with
										// `entry_id`.
										grid_fields = grid_fields.substring(0, grid_fields.length()-1);
										grid_values = grid_values.substring(0, grid_values.length()-1);
										
										grid_query += "(" + grid_fields + ") VALUES (" + grid_values + ")";

										if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Inserting grid row into " + grid_table + ":" + grid_query); }
										database.query(grid_query);
									}
								}
							}
						}
						
						fields = fields.substring(0, fields.length()-1);
						values = values.substring(0, values.length()-1);
						
						query += "(" + fields + ") VALUES (" + values + ")";

						if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Inserting entry " + entry_id + " in " + table_name + ": " + query); }
						database.query(query);
					}
				}
				
				if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Sync complete"); }
				
				// The single stored time is the maximum over all tables. Example: news 1700 and
				// events 1650 store 1700. If no entry arrived, the old value stays.
				if (updated_table_dates.keys().hasNext())
				{
					int max_last_edit_time = 0;
					Iterator<String> tables_changed = updated_table_dates.keys();
					while (tables_changed.hasNext())
					{
						String key = tables_changed.next();
						JSONObject json = updated_table_dates.getJSONObject(key);
						int edit_time = json.getInt("last_edit_time");
						if (edit_time > max_last_edit_time)
							max_last_edit_time = edit_time;
					}

					if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "Setting last_edit_time to " + max_last_edit_time); }
					setLastEditTime(max_last_edit_time);
				}
				else
				{
					if (SYNC_DEBUG) { Log.v(Constants.LOGTAG, "No data in sync"); }
				}
				
				// Extract the from and to fields
				int from = r.getInt("access_from");
				int to = r.getInt("access_to");
				
				Intent new_intent = new Intent(Constants.NOTIFICATION_SYNC_COMPLETED);
				new_intent.putExtra(Constants.NOTIFICATION_PARAM_UPDATED_DATA, updated_table_dates.toString());
				new_intent.putExtra(Constants.NOTIFICATION_PARAM_ACCESS_FROM, from);
				new_intent.putExtra(Constants.NOTIFICATION_PARAM_ACCESS_TO, to);
				LocalBroadcastManager.getInstance(app).sendBroadcast(new_intent);
			}
			catch (JSONException e)
			{
				// Rows written before the error remain and the stored time is not advanced, so the
				// next cycle asks again from the same point.
				Log.v(Constants.LOGTAG, "Sync failed - JSON reply invalid");
				e.printStackTrace();
			}
			
			// Clearing the flag lets the worker leave its 10-second polling loop and start the
			// 45-second wait.
			syncing = false;
		}
	};
	
	private BroadcastReceiver api_errored_receiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			Log.v("MHC", "APIController: apiRequestError");

			String api_name = intent.getStringExtra(Constants.NOTIFICATION_PARAM_API_NAME);
			
			// Only errors from the retrieve call end the wait; errors from other APIs leave
			// `syncing` unchanged.
			if (api_name.equals(Constants.API_RETRIEVE))
			{
				Log.v(Constants.LOGTAG, "Sync failed");
				syncing = false;
			}
		}
	};
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator stops "/files2" from
	 * counting as inside "/files". An IOException counts as outside.
	 */
	private boolean isInsideDirectory(File base, File target)
	{
		try
		{
			String base_path = base.getCanonicalPath();
			String target_path = target.getCanonicalPath();
			return target_path.equals(base_path) || target_path.startsWith(base_path + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	// Data
	public int getLastEditTime()
	{
		// Returns 0 when nothing has been stored, so the first sync requests everything.
		SharedPreferences my_prefs = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
		return my_prefs.getInt(Constants.PREFS_LAST_EDIT_TIME, 0);
	}
	
	public void setLastEditTime(int last_edit_time)
	{
		SharedPreferences my_prefs = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = my_prefs.edit();
		editor.putInt(Constants.PREFS_LAST_EDIT_TIME, last_edit_time);
		// `commit` writes synchronously, so the new time is on disk before the completion
		// broadcast goes out.
		editor.commit();
	}
}
