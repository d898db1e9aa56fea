/*
 * Uploads the offline event queue, a JSON array kept under the "eventosOffline" preference, to a
 * REST endpoint with one request per entry, and then reports the result on the UI thread.
 * onPreExecute shows a progress dialog, and doInBackground hands the base URL to sincronizarDados.
 * That pass fills sizeItens and status, which onPostExecute compares after it dismisses the
 * dialog. Entries of type "exclusao" become a DELETE with a body to url/id, "inclusao" a POST to
 * url, and "alteracao" a PUT to url/id. When every entry is accepted, the main activity is
 * restarted in a new, cleared task.
 */
package com.galmenix.agenda.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galmenix.agenda.R;
import com.galmenix.agenda.activity.MainActivity;
import com.galmenix.agenda.util.AgendaDAO;
import com.galmenix.agenda.util.HttpDeleteWithBody;
import com.galmenix.agenda.util.UserSessionManager;
import com.galmenix.autenticadorcadastro.util.CustomHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SincronizarDados extends AsyncTask<String, Void, String>{

	/**
	 * Gets one "OK" for each entry the server accepted, so a run counts as fully successful only
	 * when its size equals sizeItens.
	 */
	private List<String> status =new ArrayList<String>();
	private int sizeItens = 0;
	private UserSessionManager session;
	private AgendaDAO dao;
	private SimpleDateFormat dateFormatEvent;
	private Context context;
	private ProgressDialog dialog;
	private HttpClient httpClient;
	/**
	 * When true, the restarted MainActivity receives the extra "atualizaUnder".
	 */
	private boolean isClicked;

	public SincronizarDados(Context context, boolean isClicked) {
		session = new UserSessionManager(context);
		this.context = context;
		dao = new AgendaDAO(context);
		httpClient = CustomHttpClient.getHttpClient();
		this.isClicked = isClicked;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = ProgressDialog.show(context, context.getResources().getString(R.string.str_message_aguarde), 
				context.getResources().getString(R.string.str_message_updating));
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);

		dialog.dismiss();

		boolean statusB = false;
		// "500" and "403" come straight from a server status. "" means the queue was empty, a
		// 200/201 reply had no body, or an exception came before any entry succeeded.
		if(result.equals("500") || result.equals("403")|| result.equals(""))
		{
			Toast.makeText(context, 
					context.getResources().getString(R.string.str_error), Toast.LENGTH_LONG).show();
		}
		else
		{
			// A partial run fails here: with three queued entries and two accepted, result is "OK"
			// but 2 != 3, so the error toast is shown and the queue is kept.
			if(status.size() == sizeItens)
			{
				statusB = true;
			}

			if(statusB)
			{
				Intent intent = new Intent(context,MainActivity.class);
				// CLEAR_TASK only works together with NEW_TASK, and NEW_TASK also lets a
				// non-activity context start the activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
						  Intent.FLAG_ACTIVITY_CLEAR_TASK);
				
				if(isClicked)
				{
					intent.putExtra("atualizaUnder", true);
				}
				
				context.startActivity(intent);
				Toast.makeText(context, 
						context.getResources().getString(R.string.str_dados_atualizados), Toast.LENGTH_LONG).show();
				// The queue is cleared after a full success. Accepted inclusions leave it as they
				// are sent, so a failed run does not post them again.
				session.pref.edit().remove("eventosOffline").commit();
			}
			else
			{
				Toast.makeText(context, 
						context.getResources().getString(R.string.str_error), Toast.LENGTH_LONG).show();
			}
		}
	}
			
	@Override
	protected String doInBackground(String... params) 
	{
		// execute must be given the base URL as its first argument, because params[0] is read
		// without a check.
		return sincronizarDados(params[0]);
	}
	
	private String sincronizarDados(String url) 
	{
		InputStream inputStream = null;
		String result = "";
		// The default "" stands for an empty queue: the request loop is skipped, "" is returned,
		// and onPostExecute shows an error.
		String eventosOff = session.pref.getString("eventosOffline", "");
		
		if(!eventosOff.equals(""))
		{
			HttpResponse httpResponse = null;
			try
			{
				JSONArray jsonArray = new JSONArray(eventosOff);
				sizeItens = jsonArray.length();
				Calendar calendar = Calendar.getInstance();
				
				// No zone is set, so times are formatted in the device's default zone. For
				// example, 0 ms on a device at UTC-3 gives "1969-12-31T21:00:00".
				dateFormatEvent = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				
				for (int i = 0; i < jsonArray.length(); i++)
				{
					// Each element is re-parsed from its toString, so the queue may hold either
					// JSON objects or strings that contain JSON.
					JSONObject jsonObj = new JSONObject(jsonArray.get(i).toString());
					String tipo = jsonObj.getString("type");
					String idEven = jsonObj.getString("id");

					JSONObject jsonObject = new JSONObject();

					if(tipo.equals("exclusao"))
					{
						// A deletion sends the id twice, once in the path and once as "id_" in the
						// JSON body.
						HttpDeleteWithBody httpBody = new HttpDeleteWithBody(url+"/"+idEven);

						jsonObject.accumulate("id_", idEven);

						StringEntity se = new StringEntity( jsonObject.toString(), "UTF-8"); 

						httpBody.setEntity(se);

						httpBody.setHeader("Authorization", "JWT "+session.returnToken());
						httpBody.setHeader("Accept", "application/json");
						httpBody.setHeader("Content-type", "application/json");

						httpResponse = httpClient.execute(httpBody);
					}
					else
					{
						// Only "alteracao" adds "id_"; an inclusion sends just the description,
						// notes and both dates.
						if(tipo.equals("alteracao"))
						{
							jsonObject.accumulate("id_", jsonObj.getString("id"));
						}
						
						jsonObject.accumulate("descricao", jsonObj.getString("evento"));
						jsonObject.accumulate("observacao", jsonObj.getString("obs"));
						String dataFormated;
						
						calendar.setTimeInMillis(jsonObj.getLong("dataInicial"));
						dataFormated = dateFormatEvent.format(calendar.getTime());
						
						jsonObject.accumulate("dataHoraAgenda", dataFormated);
						
						calendar.setTimeInMillis(jsonObj.getLong("dataFinal"));
						dataFormated = dateFormatEvent.format(calendar.getTime());
						
						jsonObject.accumulate("dataHoraEncerramento", dataFormated);

						String json = jsonObject.toString();
						StringEntity se = new StringEntity( json, "UTF-8"); 

						if(tipo.equals("inclusao"))
						{
							HttpPost httpPost = new HttpPost(url);

							httpPost.setEntity(se);
							httpPost.setHeader("Authorization", "JWT "+session.returnToken());
							httpPost.setHeader("Accept", "application/json");
							httpPost.setHeader("Content-type", "application/json");

							httpResponse = httpClient.execute(httpPost);
						}
						else
						{
							if(tipo.equals("alteracao"))
							{
								HttpPut httpPut = new HttpPut(url+"/"+idEven);

								httpPut.setEntity(se);

								httpPut.setHeader("Authorization", "JWT "+session.returnToken());
								httpPut.setHeader("Accept", "application/json");
								httpPut.setHeader("Content-type", "application/json");

								httpResponse = httpClient.execute(httpPut);
							}
						}
					}

					// For a deletion the reply body is never opened. For the other types the
					// content stream is taken before the status is checked.
					if(!tipo.equals("exclusao"))
					{
						inputStream = httpResponse.getEntity().getContent();
					}

					int cod = httpResponse.getStatusLine().getStatusCode();

					// A 500 or 403 ends the whole loop at once, so later entries are not sent and
					// status stays short of sizeItens.
					if(cod == 500)
					{
						return "500";
					}
					else if(cod == 403)
					{
						return "403";
					}
					else if((cod == 200 || cod == 201) && !tipo.equals("exclusao"))
					{
						if (inputStream != null)
						{
							result = session.convertInputStreamToString(inputStream);

							// parsing data
							JSONObject object = new JSONObject(result);
							status.add("OK");
							result = "OK";

							if(tipo.equals("inclusao"))
							{
								// For an inclusion, the object returned by the server is passed to
								// the DAO under the local id.
								dao.alteraEventoInclusoOffline(idEven, object.toString());
								dao.verificaEventoInclusoOffline(idEven);
							}
						}
						else
						{
							return "";
						}
					}
					// A deletion answered with 200 counts as done too; its body is not read.
					else if(cod == 204 || cod == 200)
					{
						status.add("OK");
						result = "OK";
					}
				}

				
			} 
			catch (JSONException e) 
			{
				// Exceptions are only logged, so result keeps its last value. A failure after one
				// success returns "OK", and the short status count then turns it into an error.
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			} 
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		return result;
	}
}
