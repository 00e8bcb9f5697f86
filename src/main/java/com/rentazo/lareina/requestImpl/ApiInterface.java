/*
 * Retrofit endpoints whose Calls parse JSON arrays into News or Track lists.
 */
package com.rentazo.lareina.requestImpl;

import com.rentazo.lareina.models.News;
import com.rentazo.lareina.models.Track;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiInterface {

    /**
     * Page 2 requests obtenerPosts/?cantidad=20&pagina=2.
     */
    @GET("obtenerPosts/?cantidad=20")
    Call<ArrayList<News>> getNews(@Query("pagina") int page);

    @GET("obtenerFinalistas")
    Call<ArrayList<Track>> getTracks();

    @GET("obtenerLoMasNuevoDelVallenato")
    Call<ArrayList<Track>> getHotMusic();

    @GET("obtenerConcursos/")
    Call<ArrayList<News>> getContest(@Query("categoria") String categoryId);
}
