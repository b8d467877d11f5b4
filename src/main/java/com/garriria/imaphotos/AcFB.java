package com.garriria.imaphotos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.garriria.fb.imaphotos.FacebookBitmapCache;
import com.garriria.fb.imaphotos.FacebookSourceAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Álbumes de Facebook del usuario. Inicia sesión si no hay token, lista "me/photos" y los
 * álbumes, y al tocar uno abre AcGrid con type 'f' y su id como album_folder.
 */
public class AcFB extends Activity {

	private List<AlbumInfo> albumsInfo = new ArrayList<AlbumInfo>();
	private FacebookSourceAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_fb);

		// Sin token, inicia sesión pidiendo permiso para leer las fotos
		if (AccessToken.getCurrentAccessToken() == null) {
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_photos"));
		}

		// Las fotos del usuario van primero. Cuenta -1: la fila no muestra cantidad
		AlbumInfo mine = new AlbumInfo();
		mine.setType('f');
		mine.setId("me/photos");
		mine.setName(getString(R.string.fb_fotos_tuyas));
		mine.setCount(-1);
		albumsInfo.add(mine);

		adapter = new FacebookSourceAdapter(this, albumsInfo, new FacebookBitmapCache(50));
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(AcFB.this, AcGrid.class);
				intent.putExtra(AcGrid.PARAM_TYPE, 'f');
				intent.putExtra(AcGrid.PARAM_ALBUM_FOLDER, adapter.getItemAlbumInfo(position).getId());
				startActivity(intent);
			}
		});

		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/albums?fields=id,name,count,cover_photo,picture",
				new Bundle(), HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					new AcDatos().sendError(response.getError().toString());
					return;
				}
				try {
					JSONArray data = response.getJSONObject().getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject album = data.getJSONObject(i);
						AlbumInfo albumInfo = new AlbumInfo();
						albumInfo.setType('f');
						albumInfo.setId(album.getString("id"));
						albumInfo.setName(album.getString("name"));
						albumInfo.setCount(album.optInt("count"));
						// Portada: su id y la miniatura que Facebook da como picture del álbum
						if (album.has("cover_photo")) {
							albumInfo.setFbCoverId(album.getJSONObject("cover_photo").getString("id"));
							albumInfo.setFbCoverThumbSource(album.getJSONObject("picture").getJSONObject("data").getString("url"));
						}
						albumsInfo.add(albumInfo);
					}
				} catch (JSONException e) {
					new AcDatos().sendError(e.toString());
				}
				adapter.notifyDataSetChanged();
			}
		});
		request.executeAsync();
	}
}
