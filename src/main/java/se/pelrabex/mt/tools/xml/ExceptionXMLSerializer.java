package se.pelrabex.mt.tools.xml;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Writes a throwable, with its stack trace and chain of causes, as XML:
 * <pre>
 * &lt;exception class="java.lang.IllegalStateException"&gt;
 *   &lt;message&gt;...&lt;/message&gt;
 *   &lt;stack-trace&gt;
 *     &lt;frame class="..." method="..." file="..." line="42"/&gt;
 *   &lt;/stack-trace&gt;
 *   &lt;cause&gt;
 *     &lt;exception class="..."&gt;...&lt;/exception&gt;
 *   &lt;/cause&gt;
 * &lt;/exception&gt;
 * </pre>
 * The {@code message} element is left out when the throwable has no message,
 * and {@code file} and {@code line} when the frame does not know them.
 */
public final class ExceptionXMLSerializer {

    private ExceptionXMLSerializer() {
    }

    /**
     * Creates the element for a throwable. The element is created by, but not
     * added to, the document.
     *
     * @param t the throwable
     * @param doc the document that will hold the element
     * @return an {@code exception} element
     */
    public static Element toXML(Throwable t, Document doc) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        return toXML(t, doc, seen);
    }

    private static Element toXML(Throwable t, Document doc, Set<Throwable> seen) {
        seen.add(t);
        Element exception = doc.createElement("exception");
        exception.setAttribute("class", t.getClass().getName());
        if (t.getMessage() != null) {
            Element message = doc.createElement("message");
            message.setTextContent(StringUtil.stripInvalidXMLCharacters(t.getMessage()));
            exception.appendChild(message);
        }

        Element trace = doc.createElement("stack-trace");
        for (StackTraceElement ste : t.getStackTrace()) {
            Element frame = doc.createElement("frame");
            frame.setAttribute("class", ste.getClassName());
            frame.setAttribute("method", ste.getMethodName());
            if (ste.getFileName() != null) {
                frame.setAttribute("file", ste.getFileName());
            }
            if (ste.getLineNumber() >= 0) {
                frame.setAttribute("line", Integer.toString(ste.getLineNumber()));
            }
            trace.appendChild(frame);
        }
        exception.appendChild(trace);

        // a cause that has already been written would make the chain endless
        Throwable cause = t.getCause();
        if (cause != null && !seen.contains(cause)) {
            Element causeElem = doc.createElement("cause");
            causeElem.appendChild(toXML(cause, doc, seen));
            exception.appendChild(causeElem);
        }
        return exception;
    }
}
