/*
 * Wraps another JSONObject converter so a component's properties travel with its data. toModel
 * lets the wrapped converter build the JSON, then has the view add its properties. toView builds
 * the view first, then gives it every entry of the data as a map. The value class is taken from
 * the wrapped converter.
 */
package com.apptimize;

import org.json.JSONObject;

public class MetadataJsonConverter<E extends ComponentView> implements Converter<JSONObject, E>  {

  private Converter<JSONObject, E> converter;

  public static <E extends ComponentView> MetadataJsonConverter of(Converter<JSONObject, E> converter) {
    return new MetadataJsonConverter<E>(converter);
  }

  private MetadataJsonConverter(Converter<JSONObject, E> converter) {
    this.converter = converter;
  }

  @Override
  public JSONObject toModel(E view) {
    JSONObject json = converter.toModel(view);
    view.writeProperties(json);
    return json;
  }

  @Override
  public E toView(JSONObject data) throws org.json.JSONException {
    E view = converter.toView(data);
    view.setProperties(JsonUtils.toMap(data));
    return view;
  }

  @Override
  public Class<JSONObject> getModelClass() {
    return JSONObject.class;
  }

  @Override
  public Class<E> getValueClass() {
    return converter.getValueClass();
  }

}
