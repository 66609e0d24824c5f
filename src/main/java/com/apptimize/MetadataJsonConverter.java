package com.apptimize;

import java.util.Map;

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
  public JSONObject serialize(E os) {
    JSONObject json = converter.serialize(os);
    os.writeProperties(json);
    return json;
  }

  @Override
  public E deserialize(JSONObject data) {
    E os = converter.deserialize(data);
    Map<String, Object> map = JsonUtils2.toMap(data);
    os.setProperties(map);
    return os;
  }

  @Override
  public Class<JSONObject> getJsonClass() {
    return JSONObject.class;
  }

  @Override
  public Class<? extends E> getEntityClass() {
    return converter.getEntityClass();
  }

}
