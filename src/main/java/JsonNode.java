public final class JsonNode {
    public int type;
    public String key;
    public Object value;
    public JsonNode next;

    public JsonNode(int nodeType) {
        type = nodeType;
    }

    public final JsonNode get(String name, boolean deep) {
        for (JsonNode current = this;; current = current.next) {
            if (current.key != null && current.key.equals(name))
                return current;

            if (((current.type == 4) || (current.type == 3)) && deep) {
                JsonNode child = (JsonNode) current.value;
                if (child != null) {
                    JsonNode found = child.get(name, true);
                    if (found != null)
                        return found;
                }
            }

            if (current.next == null)
                return null;
        }
    }

    private JsonNode addChild(JsonNode child) {
        if (value == null) {
            value = child;
        } else {
            JsonNode cursor;
            for (cursor = (JsonNode) value; cursor.next != null; cursor = cursor.next)
                ;
            cursor.next = child;
        }
        return child;
    }

    public static final JsonNode parse(String text) {
        int[] pos = new int[1];
        pos[0] = 0;
        return parseValue(text, pos, 4);
    }

    private static String unquote(String raw, int start, int end) {
        if (raw.charAt(start) == '"')
            start++;
        if (end > start && raw.charAt(end - 1) == '"')
            return raw.substring(start, end - 1);
        return raw.substring(start, end);
    }

    private static JsonNode parseValue(String text, int[] pos, int hintType) {
        JsonNode node = new JsonNode(hintType);
        int i = pos[0];

        switch (hintType) {
        case 1:
            int start = i;
            char c = text.charAt(i);
            if (c == '-' || c == '+') {
                i++;
                c = text.charAt(i);
            }
            while (c >= '0' && c <= '9') {
                i++;
                c = text.charAt(i);
            }
            node.value = new Integer(Integer.parseInt(text.substring(start, i)));
            break;

        case 2:
            start = i;
            char ch = text.charAt(i);
            if (ch != '"')
                return null;
            i++;
            ch = text.charAt(i);
            while (ch != '"') {
                if (ch == '\\')
                    i++;
                i++;
                ch = text.charAt(i);
            }
            node.value = unquote(text, start, i);
            i++;
            break;

        case 4:
            if (text.charAt(i) != '{')
                return null;
            i++;

            int colon;
            for (;;) {
                colon = text.indexOf(':', i);
                if (colon == -1)
                    break;

                String fieldName = unquote(text, i, colon);

                int typePos = colon + 1;
                int childType = detectType(text, typePos);
                if (childType == 6)
                    return null;

                pos[0] = typePos;
                JsonNode child = parseValue(text, pos, childType);
                if (child == null)
                    return null;

                child.key = fieldName;
                node.addChild(child);

                i = pos[0];
                char delim = text.charAt(i);
                if (delim == '}') {
                    i++;
                    break;
                }
                if (delim != ',')
                    return null;
                i++;
            }
            pos[0] = i;
            return node;

        case 3:
            if (text.charAt(i) != '[')
                return null;
            i++;

            for (;;) {
                if (i == text.length())
                    break;

                int childType = detectType(text, i);
                if (childType == 6)
                    return null;

                pos[0] = i;
                JsonNode child = parseValue(text, pos, childType);
                if (child == null)
                    return null;

                node.addChild(child);
                i = pos[0];

                char delim = text.charAt(i);
                if (delim == ']') {
                    i++;
                    pos[0] = i;
                    return node;
                }
                if (delim != ',')
                    return null;
                i++;
            }
            pos[0] = i;
            return node;
        }

        pos[0] = i;
        return node;
    }

    private static int detectType(String text, int pos) {
        char prev = '\u0000';
        char c = text.charAt(pos);
        while ((c != ',') && (c != '}') && (c != ']')) {
            switch (c) {
            case '{':
                return 4;
            case '[':
                return 3;
            case '"':
                return 2;
            }
            pos++;
            prev = c;
            c = text.charAt(pos);
        }
        if ((prev >= '0') && (prev <= '9'))
            return 1;
        return 6;
    }
}
