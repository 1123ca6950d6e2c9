package kr.solvevia.map;

public final class Json {
	private Json() {
	}

	/**
	 * Returns the value as a JSON string literal, quotes included. Quotes, backslashes and control
	 * characters are escaped.
	 */
	public static String quote(String value) {
		StringBuilder json = new StringBuilder(value.length() + 2).append('"');
		for (int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			switch (character) {
				case '"' -> json.append("\\\"");
				case '\\' -> json.append("\\\\");
				case '\n' -> json.append("\\n");
				case '\r' -> json.append("\\r");
				case '\t' -> json.append("\\t");
				default -> {
					if (character < 0x20) {
						json.append(String.format("\\u%04x", (int) character));
					} else {
						json.append(character);
					}
				}
			}
		}
		return json.append('"').toString();
	}
}
