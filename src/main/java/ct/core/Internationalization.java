package ct.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.ResourceBundle;

public class Internationalization {

	/**
	 * Fills the public static String fields of the class from the properties bundle of the given
	 * name in the class's package, each from the key of the field's name.
	 */
	public static void initializeMessages(String bundleName, Class<?> messagesClass) {
		ResourceBundle bundle = ResourceBundle.getBundle(messagesClass.getPackageName() + "." + bundleName,
				Locale.getDefault(), messagesClass.getClassLoader());
		for (Field field : messagesClass.getFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) && field.getType() == String.class && bundle.containsKey(field.getName())) {
				try {
					field.set(null, bundle.getString(field.getName()));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
