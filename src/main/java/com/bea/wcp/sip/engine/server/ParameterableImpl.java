package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.util.SipCodecUtils;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.sip.Parameterable;
import javax.servlet.sip.ServletParseException;

/**
 * A header value followed by ";name=value" parameters, e.g. "1800;refresher=uac". The text is
 * kept as received and parsed on first use; after a change the text is rebuilt from the value and
 * the parameters. Parameter values are kept as written (a quoted value keeps its quotes), and a
 * parameter without "=" has the value "".
 */
public class ParameterableImpl implements Parameterable, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /** The whole text: value and parameters. Null when it has to be rebuilt. */
    protected String wholeFieldValue;

    protected boolean parsed;

    /** Null while there are no parameters. */
    protected ParamHolder params;

    private String value;

    /** What an application may change of this value, when the value itself says so. */
    private ParameterableProperties mutationProperties;

    public ParameterableImpl() {
    }

    public ParameterableImpl(String field, boolean parse) throws ServletParseException {
        this.wholeFieldValue = field;
        if (parse) {
            parse();
        }
    }

    /**
     * Splits the text at the first ';' outside quotes and angle brackets into value and
     * parameters.
     */
    protected void parse() throws ServletParseException {
        if (wholeFieldValue == null || parsed) {
            return;
        }
        int idx = indexOfParams(wholeFieldValue);
        ParamHolder holder = null;
        if (idx >= 0) {
            holder = createParamHolder();
            holder.parseParam(wholeFieldValue.substring(idx + 1));
        }
        value = (idx >= 0 ? wholeFieldValue.substring(0, idx) : wholeFieldValue).trim();
        params = holder;
        parsed = true;
    }

    private static int indexOfParams(String s) {
        boolean quoted = false;
        boolean bracket = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '<') {
                bracket = true;
            } else if (!quoted && c == '>') {
                bracket = false;
            } else if (!quoted && !bracket && c == ';') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses on first use. Methods of Parameterable cannot throw the checked parse exception, so
     * an illegal text surfaces as IllegalArgumentException.
     */
    protected void checkParse() {
        if (!parsed) {
            try {
                parse();
            } catch (ServletParseException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /** Drops the cached text, so that toString rebuilds it from the current fields. */
    protected void resetCache() {
        checkParse();
        wholeFieldValue = null;
    }

    protected ParamHolder createParamHolder() {
        return new ParamHolder();
    }

    public boolean hasMutationProperties() {
        return mutationProperties != null;
    }

    public ParameterableProperties getMutationProperties() {
        return mutationProperties;
    }

    public void setMutationProperties(ParameterableProperties mutationProperties) {
        this.mutationProperties = mutationProperties;
    }

    /** Takes over the value and a copy of the parameters of other. */
    public void update(ParameterableImpl other) {
        other.checkParse();
        value = other.value;
        params = other.params == null ? null : (ParamHolder) other.params.clone();
        parsed = true;
        wholeFieldValue = null;
    }

    public String getValue() {
        checkParse();
        return value;
    }

    public void setValue(String value) {
        resetCache();
        this.value = value;
    }

    public String getParameter(String name) {
        checkParse();
        return params == null ? null : params.getString(name);
    }

    /**
     * A null value removes the parameter. A name that is not a token is refused with
     * IllegalArgumentException.
     */
    public void setParameter(String name, String value) {
        if (name == null) {
            throw new NullPointerException("parameter name is null");
        }
        if (value == null) {
            removeParameter(name);
            return;
        }
        resetCache();
        if (params == null) {
            params = createParamHolder();
        }
        try {
            params.setParam(name, value, true);
        } catch (ServletParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void removeParameter(String name) {
        resetCache();
        if (params != null) {
            params.strMap.remove(name);
        }
    }

    public Iterator<String> getParameterNames() {
        checkParse();
        List<String> names = new ArrayList<String>();
        if (params != null) {
            for (Iterator<String> it = params.getNames(); it.hasNext();) {
                names.add(it.next());
            }
        }
        return names.iterator();
    }

    public Set<Map.Entry<String, String>> getParameters() {
        checkParse();
        Set<Map.Entry<String, String>> entries = new LinkedHashSet<Map.Entry<String, String>>();
        if (params != null) {
            for (Iterator<String> it = params.getNames(); it.hasNext();) {
                String name = it.next();
                entries.add(new AbstractMap.SimpleImmutableEntry<String, String>(name, params.getString(name)));
            }
        }
        return entries;
    }

    public Object clone() {
        try {
            ParameterableImpl copy = (ParameterableImpl) super.clone();
            if (params != null) {
                copy.params = (ParamHolder) params.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** Equal when values and parameters (in any order) are equal. */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ParameterableImpl other = (ParameterableImpl) obj;
        String v = getValue();
        return (v == null ? other.getValue() == null : v.equals(other.getValue()))
            && getParameters().equals(other.getParameters());
    }

    public int hashCode() {
        String v = getValue();
        return v == null ? 0 : v.hashCode();
    }

    public String toString() {
        return toString(false);
    }

    /** Returns the cached text, or rebuilds it when asked to or when there is none. */
    protected String toString(boolean force) {
        if (force || wholeFieldValue == null) {
            checkParse();
            StringBuilder sb = new StringBuilder();
            if (value != null) {
                sb.append(value);
            }
            if (params != null) {
                sb.append(params.toQuotedString());
            }
            wholeFieldValue = sb.toString();
        }
        return wholeFieldValue;
    }

    /**
     * The parameters of one value, in the order they were set.
     */
    protected static class ParamHolder implements Cloneable, Serializable {

        private static final long serialVersionUID = 1L;

        protected final Map<String, String> strMap = new LinkedHashMap<String, String>();

        /** Sets a parameter; with validate, a name that is not a token is refused. */
        public void setParam(String name, String value, boolean validate) throws ServletParseException {
            if (validate && !SipCodecUtils.isToken(name)) {
                throw new ServletParseException("parameter name contains non-token character. name=[" + name + "]");
            }
            setString(name, value);
        }

        public void setString(String name, String value) {
            strMap.put(name, value);
        }

        public String getString(String name) {
            return strMap.get(name);
        }

        /** The names in order; the iterator's remove drops the parameter. */
        public Iterator<String> getNames() {
            return strMap.keySet().iterator();
        }

        public int size() {
            return strMap.size();
        }

        /**
         * Reads "a=b;c;d=\"x;y\"": parameters split at ';' outside quotes, a name without "="
         * gets the value "". Names are not checked here.
         */
        public void parseParam(String text) throws ServletParseException {
            int start = 0;
            boolean quoted = false;
            for (int i = 0; i <= text.length(); i++) {
                char c = i < text.length() ? text.charAt(i) : ';';
                if (c == '\\' && quoted) {
                    i++;
                } else if (c == '"') {
                    quoted = !quoted;
                } else if (c == ';' && !quoted) {
                    String param = text.substring(start, Math.min(i, text.length())).trim();
                    start = i + 1;
                    if (param.length() == 0) {
                        continue;
                    }
                    int eq = param.indexOf('=');
                    String name = (eq < 0 ? param : param.substring(0, eq)).trim();
                    if (name.length() == 0) {
                        throw new ServletParseException("parameter without a name: [" + param + "]");
                    }
                    setParam(name, eq < 0 ? "" : param.substring(eq + 1).trim(), false);
                }
            }
            if (quoted) {
                throw new ServletParseException("unterminated quoted string in parameters: [" + text + "]");
            }
        }

        /** ";name=value" for each parameter; a value that is not a token or quoted gets quoted. */
        public String toQuotedString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : strMap.entrySet()) {
                sb.append(';').append(e.getKey());
                String v = e.getValue();
                if (!"".equals(v)) {
                    sb.append('=').append(SipCodecUtils.isQuoted(v) ? v : SipCodecUtils.quote(v));
                }
            }
            return sb.toString();
        }

        public Object clone() {
            ParamHolder copy = new ParamHolder();
            copy.strMap.putAll(strMap);
            return copy;
        }
    }
}
