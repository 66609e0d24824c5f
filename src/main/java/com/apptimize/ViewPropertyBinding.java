package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a model variable to a property of a {@link View}.
 * 
 * @param <S>
 *            The type system the variable is represented in ({@code Number, JSONObject, or String})
 * @param <T>
 *            The type the value gets converted to before being put into the target view property.
 * @param <V>
 *            The type of objects that can be configured with the target view property (e.g. {@code Button, Canvas}
 */
public class ViewPropertyBinding<S, T, V> {

	private String name;
	private ModelType<S> modelType;
	private Converter<S, T> converter;
	private PropertyBinding<T, V> viewProperty;

	private List<Method> methods = new ArrayList<Method>();

	private static final String[] STRINGS;

	private static final String logTag;

	/**
	 * Creates a new ViewPropertyBinding from a model name and type (Number, JSONObject, String).
	 * 
	 * @param name
	 *            The variable name
	 * @param modelType
	 *            The expected JSON type of this variable
	 * @param converter
	 *            A converter to get the staged value type into a view-appropriate type
	 * @param viewProperty
	 *            A PropertyBinding representing the view property to write into
	 */
	private ViewPropertyBinding(String name, ModelType<S> modelType, Converter<S, T> converter, PropertyBinding<T, V> viewProperty) {
		this.name = name;
		this.modelType = modelType;
		this.converter = converter;
		this.viewProperty = viewProperty;
	}

	/**
	 * Creates a new ViewPropertyBinding from any type of model.
	 */
	public static <S, T, V> ViewPropertyBinding<S, T, V> create(String name, ModelType<S> modelType, Converter<S, T> converter, PropertyBinding<T, V> viewProperty) {
		return new ViewPropertyBinding<S, T, V>(name, modelType, converter, viewProperty);
	}

	/**
	 * Creates a new ViewPropertyBinding from a numeric model name and type (Number, JSONObject, String).
	 * 
	 * @param name
	 *            The variable name
	 * @param modelType
	 *            The expected JSON type of this variable.
	 * @param viewProperty
	 *            A PropertyBinding representing the property to write into.
	 */
	public static <V> ViewPropertyBinding<Number, Integer, V> createNumeric(String name, NumberModelType modelType, PropertyBinding<Integer, V> viewProperty) {
		return create(name, modelType, new Converter2(modelType.getNumericType()), viewProperty);
	}

	/**
	 * Creates a new ViewPropertyBinding from a numeric model name and type, using the integer property that
	 * {@link Properties2} finds for the given target class.
	 * 
	 * @see #createNumeric(String, NumberModelType, PropertyBinding)
	 */
	public static <V> ViewPropertyBinding<Number, Integer, V> createForClass(String name, NumberModelType modelType, Class<V> targetType) {
		return createNumeric(name, modelType, Properties2.of(targetType, Integer.TYPE, name));
	}

	/**
	 * @return The name of the variable tied to this view property.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The converter between the model value and the view value.
	 */
	public Converter<S, T> getConverter() {
		return converter;
	}

	/**
	 * @return The {@link PropertyBinding} for writing the final value into the UI.
	 */
	public PropertyBinding<T, V> getViewProperty() {
		return viewProperty;
	}

	/**
	 * Reads the associated value from the given view.
	 * 
	 * @return the converted value in model space.
	 */
	public S read(View view) throws JSONException {
		if (!viewProperty.getType().isInstance(view)) {
			throw new JSONException(String.format(STRINGS[0], name, viewProperty.getType(), view));
		}

		return converter.toModel(viewProperty.get(viewProperty.getType().cast(view)));
	}

	/**
	 * Tries to write the value to the given view; failures are logged.
	 */
	public void write(View view, Object value) {
		try {
			Class<S> sourceClass = modelType.getModelClass();
			if (!sourceClass.isInstance(value)) {
				throw new JSONException(String.format(STRINGS[5], name, modelType.getModelClass(), value, value == null ? null : value.getClass()));
			}
			if (!viewProperty.getType().isInstance(view)) {
				throw new JSONException(String.format(STRINGS[7], name, viewProperty.getType(), view));
			}

			viewProperty.set(viewProperty.getType().cast(view), converter.toView(sourceClass.cast(value)));
		} catch (JSONException e) {
			ApptimizeLog.infoTaggedThrowable(logTag, String.format(STRINGS[6], name), e);
		} catch (ApplyException e) {
			ApptimizeLog.infoTaggedThrowable(logTag, String.format(STRINGS[4], name), e);
		}
	}

	/**
	 * Creates a representation of the internal value as a JSON key-value pair.
	 * @return the {@link JSONObject}, or {@code null} if the view has no value.
	 */
	public JSONObject toJson(View view) throws JSONException {
		S value = read(view);
		if (value == null) {
			return null;
		} else {
			return modelType.toJson(name, value);
		}
	}

	public List<Method> getMethods() {
		return Collections.unmodifiableList(methods);
	}

	/**
	 * Add a method to this binding.
	 * @param method
	 * 			A Java method that modifies this binding's view.
	 */
	public void addMethod(Method method) {
		methods.add(method);
	}

	/**
	 * Hooks the given method into the registry for this binding.
	 */
	public ViewPropertyBinding bindMethod(PropertyRegistry registry, Method method) {
		registry.hook(this, method);
		return this;
	}

	/**
	 * Looks up the declared method of the target class by name and parameter types and hooks it.
	 */
	public ViewPropertyBinding bindMethodByName(PropertyRegistry registry, String method, Class<?>... parameterTypes) {
		if (HookManager.isDelegateReady()) {
			try {
				return bindMethod(registry, viewProperty.getType().getDeclaredMethod(method, parameterTypes));
			} catch (NoSuchMethodException e) {
				ApptimizeLog.warning(logTag, STRINGS[3] + method + STRINGS[2] + viewProperty.getType());
			} finally {
				HookManager.releaseDelegate();
			}
		}
		return this;
	}

	@Override
	public String toString() {
		return name + STRINGS[1] + modelType;
	}

	static {
		String[] values = new String[8];
		int slot = 0;
		String encoded = "";
		int step = -1;
		outer:
		while (true) {
			int current = step;
			char[] buffer = encoded.toCharArray();
			int length = buffer.length;
			int pos = 0;
			boolean checking = true;
			if (length == 1) {
				checking = false;
			}
			while (true) {
				if (!checking) {
					char[] work = buffer;
					int index = pos;
					while (true) {
						char ch = work[index];
						char key;
						switch (pos % 5) {
							case 0: {
								key = 'K';
								break;
							}
							case 1: {
								key = ',';
								break;
							}
							case 2: {
								key = 'c';
								break;
							}
							case 3: {
								key = '\'';
								break;
							}
							default: {
								key = '2';
								break;
							}
						}
						work[index] = (char) (ch ^ key);
						++pos;
						if (length != 0) {
							break;
						}
						work = buffer;
						index = length;
					}
					checking = true;
					continue;
				}
				if (length <= pos) {
					String value = new String(buffer).intern();
					switch (current) {
						case 0:
							values[slot] = value;
							slot = 2;
							encoded = "";
							step = 1;
							continue outer;
						case 1:
							values[slot] = value;
							slot = 3;
							encoded = "";
							step = 2;
							continue outer;
						case 2:
							values[slot] = value;
							slot = 4;
							encoded = "";
							step = 3;
							continue outer;
						case 3:
							values[slot] = value;
							slot = 5;
							encoded = "";
							step = 4;
							continue outer;
						case 4:
							values[slot] = value;
							slot = 6;
							encoded = "";
							step = 5;
							continue outer;
						case 5:
							values[slot] = value;
							slot = 7;
							encoded = "";
							step = 6;
							continue outer;
						case 6:
							values[slot] = value;
							STRINGS = values;
							logTag = ViewPropertyBinding.class.getSimpleName();
							break outer;
						default:
							values[slot] = value;
							slot = 1;
							encoded = "";
							step = 0;
							continue outer;
					}
				}
				checking = false;
			}
		}
	}
}
