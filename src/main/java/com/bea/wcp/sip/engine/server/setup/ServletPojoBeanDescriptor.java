/*
 * Parses a SIP servlet POJO class into descriptors of its annotated public service methods, then
 * dispatches each incoming SIP request or response to one of them by reflection.
 * parseAndVerifyPojo must run first. It fills three TreeSets: one for request methods and two that
 * hold the same response methods under different orders. It also sets the parsed flag that both
 * invokeServiceMethod overloads check. Because the sets are ordered, iteration visits more
 * specific descriptors first and AnyMethod descriptors last, and the first match wins. When an
 * ordering compares two descriptors as 0, the set rejects the second one, and parsing reports this
 * as two methods with the same annotations.
 */
package com.bea.wcp.sip.engine.server.setup;

import com.bea.wcp.sip.annotation.Invite100TryingResponse;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.sip.Predicate;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.annotation.AnyMethod;
import javax.servlet.sip.annotation.SipMethod;
import javax.servlet.sip.annotation.SipPredicate;
import javax.servlet.sip.annotation.SipResponseCode;
import javax.servlet.sip.annotation.SipResponseRange;

/**
 * Servlet POJO descriptor contains all the servlet method which could leverage onto an SIP Servlet.
 *
 * It is used to parse a pojo, and find the service method invoked by a SIP request or response.
 *
 * @param <T>   pojo type
 */
public class ServletPojoBeanDescriptor<T>  {

    // ############################
    //      Data Structure
    // ############################

    private final Set<PojoRequestMethodDescriptor> requestMethods = new TreeSet<PojoRequestMethodDescriptor>();
    /**
     * Holds response descriptors in their natural compareTo order (predicates, then SipMethod
     * count, then SipResponseCode count) and is searched for the first status-code match;
     * requestMethods above plays the same role for requests.
     */
    private final Set<PojoResponseMethodDescriptor> responseMethods = new TreeSet<PojoResponseMethodDescriptor>();
    /**
     * Holds the same response descriptors ordered by PojoResponseMethodComparator, which ranks by
     * the status-code span the ranges cover instead of by code count, and is searched for the
     * first range match.
     */
    private final Set<PojoResponseMethodDescriptor> responseMethods_rangeOrder = new TreeSet<PojoResponseMethodDescriptor>(
            new PojoResponseMethodComparator());
    private final Class<T> pojoClass;
    /**
     * True only after parsePojo has completed a scan; both invokeServiceMethod overloads refuse to
     * run until then.
     */
    private boolean parsed = false;
    /**
     * Once any annotated service method carries Invite100TryingResponse this stays true; while it
     * is false, 100 responses are never dispatched.
     */
    private boolean pojoAnnotatedWithInvite100TryingResponse;

    // ############################
    //      Constructor
    // ############################

    public ServletPojoBeanDescriptor(Class<T> clazz) {
        this.pojoClass = clazz;
    }

    // ############################
    //      Public Methods
    // ############################

    /**
     * Parse the POJO class and extract necessary SIP annotation information.
     *
     * @throws SipAnnotationParsingException  parsing error.
     */
    private void parsePojo() throws SipAnnotationParsingException {
        // Repeated calls after a successful parse return here, so the descriptor sets are filled
        // only once.
        if (parsed) {
            return;
        }

        // parsed is set only after a scan that completes, so a repeat call after a failure
        // parses again.
        // getMethods returns only public methods, inherited ones included, so non-public methods
        // are never service methods.
        Method[] ms = pojoClass.getMethods();
        for (Method m : ms) {
            // Each set holds annotations found directly on the method or as meta-annotations on
            // its annotations; see extractAnnotations.
            Set<SipMethod> sipMethodSet = extractAnnotations(m, SipMethod.class);
            Set<SipPredicate> sipPredicateSet = extractAnnotations(m, SipPredicate.class);

            Set<SipResponseCode> sipResponseCodeSet = extractAnnotations(m, SipResponseCode.class);
            Set<SipResponseRange> sipResponseRangeSet = extractAnnotations(m, SipResponseRange.class);

            Set<AnyMethod> anyMethodSet = extractAnnotations(m, AnyMethod.class);

            // Methods with no servlet POJO annotation at all are not service methods and are
            // skipped.
            if (sipMethodSet.isEmpty() && sipPredicateSet.isEmpty()
                    && sipResponseCodeSet.isEmpty() && sipResponseRangeSet.isEmpty()
                    && anyMethodSet.isEmpty()) {
                continue;
            }

            // Only methods already known to be service methods reach this check, so
            // Invite100TryingResponse on an otherwise unannotated method has no effect.
            if (!pojoAnnotatedWithInvite100TryingResponse) {
                Set<Invite100TryingResponse> invite100TryingResponseSet =
                        extractAnnotations(m, Invite100TryingResponse.class);
                pojoAnnotatedWithInvite100TryingResponse = !invite100TryingResponseSet.isEmpty();
            }
            // AnyMethod must stand alone; combining it with SipMethod, SipPredicate,
            // SipResponseCode or SipResponseRange fails the whole parse.
            if (!anyMethodSet.isEmpty()
                    && (!sipMethodSet.isEmpty() || !sipResponseCodeSet.isEmpty()
                            || !sipResponseRangeSet.isEmpty() || !sipPredicateSet.isEmpty())) {
                throw new SipAnnotationParsingException("The method [" + m + "] is annotated with AnyMethod annotation,"
                        + "but there is other Servlet parameter POJO annotation(s) at the same time.");
            }

            // The first parameter receives the message; callPojoMethod fills any further
            // parameters with defaults.
            Class[] paramTypes = m.getParameterTypes();
            if (paramTypes.length == 0) {
                throw new SipAnnotationParsingException("The method [" + m + "] is annotated with Servlet "
                        + "POJO annotation(s), but there is no parameter.");
            }

            // The type must be exactly SipServletRequest or SipServletResponse, because equals is
            // used rather than an assignability check; any other type, subtype or supertype falls
            // to the final else and fails.
            if (paramTypes[0].equals(SipServletRequest.class)) {
                // servlet POJO is designed for request
                if (!sipResponseCodeSet.isEmpty() || !sipResponseRangeSet.isEmpty()) {
                    throw new SipAnnotationParsingException("The method [" + m + "] is"
                            + " annotated with SipResponseCode(s) or SipResponseRange(s),"
                            + " but the first parameter is not SipServletResponse");
                }
                PojoRequestMethodDescriptor reqMethodDesc = new PojoRequestMethodDescriptor(m,
                        sipMethodSet, sipPredicateSet, !anyMethodSet.isEmpty());
                // addMethodDesc throws when compareTo ranks the new descriptor equal to one
                // already present.
                addMethodDesc(reqMethodDesc, requestMethods);
            } else if (paramTypes[0].equals(SipServletResponse.class)) {
                // servlet POJO is designed for response

                PojoResponseMethodDescriptor respMethodDesc = new PojoResponseMethodDescriptor(
                        m, sipMethodSet, sipPredicateSet,
                        sipResponseCodeSet, sipResponseRangeSet, !anyMethodSet.isEmpty());
                // The same descriptor object goes into both response sets; either add can report a
                // clash, since each set uses its own ordering.
                addMethodDesc(respMethodDesc, responseMethods);
                addMethodDesc(respMethodDesc, responseMethods_rangeOrder);

            } else {
                throw new SipAnnotationParsingException("The method [" + m + "] is annotated with Servlet POJO annotation(s), "
                            + "but the first parameter is neither SipServletRequest nor SipServletResponse");
            }
        }

        // A class with no service methods is rejected, so a parsed descriptor always has at least
        // one.
        if (requestMethods.isEmpty()
                && responseMethods.isEmpty()
                && responseMethods_rangeOrder.isEmpty()) {
            throw new SipAnnotationParsingException("There is no any service method defined on " + this);
        }
        this.parsed = true;
    }

    /**
     * Builds an argument array with a default for every parameter (zero or false for primitives,
     * null for others) and overwrites slot 0 with the message. Primitive slots need the boxed
     * defaults because Method.invoke rejects null for a primitive parameter. Always returns true,
     * which callers pass on as "a service method handled the message"; exceptions thrown by the
     * target surface as InvocationTargetException.
     */
    private boolean callPojoMethod(T pojoBean, SipServletMessage msg,
            final Method pojoMethod) throws InvocationTargetException,
            IllegalAccessException {
        Object[] parameters = Utils.getDefaultValues(pojoMethod
                .getParameterTypes());
        parameters[0] = msg;
        pojoMethod.invoke(pojoBean, parameters);
        return true;
    }

    /**
     * Parse POJO and verify the annotation is valid.
     *
     * @throws SipAnnotationParsingException  parsing error
     */
    public void parseAndVerifyPojo() throws SipAnnotationParsingException {
        // Parses at most once; later calls return at once if the first one succeeded.
        parsePojo();
        return;
    }

    /**
     *  Search a service method for SIP request. The matching rule is:
     *  <ol>
     *  <li>
     *  if <code>AnyMethod</code> is used, all types of requests will be matched
     *  </li>
     *  <li>
     *  if <code>SipMethod</code> is defined, the request method must be one of the defined methods
     *  </li>
     *  <li>
     *  if <code>SipPredicate</code> is defined, at least one <code>javax.servlet.sip.Predicate</code> must
     *  return <i>true</i> for the request.("or" logic)
     *  </li>
     *  </ol>
     *
     * @throws IllegalAccessException if the underlying service method is inaccessible.
     * @throws InvocationTargetException if the underlying service method throws an exception.
     */

    public boolean invokeServiceMethod(T pojoBean, SipServletRequest req) throws IllegalAccessException, InvocationTargetException {
        // Callers must run parseAndVerifyPojo first.
        if (!parsed) {
            throw new IllegalStateException("The pojo class has not been parsed.");
        }
        // The TreeSet order puts non-AnyMethod descriptors first, those with more predicates
        // ahead, then those with fewer SipMethod names, so the first match is the most specific
        // one. For example, a method with @SipMethod("INVITE") is tried before one with no
        // SipMethod, since an empty name set counts as Integer.MAX_VALUE.
        for (PojoRequestMethodDescriptor methodDesc : requestMethods) {
            if (methodDesc.match(req)) {
                return callPojoMethod(pojoBean, req, methodDesc.method);
            }
        }
        // False tells the caller that no service method accepted the request.
        return false;
    }

    /**
     *  Search a service method for a SIP response. The matching rule is:
     *  <ol>
     *  <li>
     *  if <code>AnyMethod</code> is used, all types of responses will be matched
     *  </li>
     *  <li>
     *  if <code>SipMethod</code> is defined, the response's method must be one of the defined methods
     *  </li>
     *  <li>
     *  if <code>SipPredicate</code> is defined, at least one <code>javax.servlet.sip.Predicate</code>
     *  must return <i>true</i> for the response.("or" logic)
     *  </li>
     *  <li>
     *  if <code>SipResponseCode</code> or <code>SipResponseRange</code> is defined, the status code of
     *  the response should match the defined code or range.
     *  </li>
     *  <li>
     *  the first match by code and the first match by range are compared, and the one with the smaller
     *  count of <code>SipMethod</code> is selected. A count of 0 is regarded as <code>Integer.MAX_VALUE</code>.
     *  </li>
     *  </ol>
     *
     * @throws IllegalAccessException if the underlying service method is inaccessible.
     * @throws InvocationTargetException if the underlying service method throws an exception.
     */
    public boolean invokeServiceMethod(T pojoBean, SipServletResponse resp) throws InvocationTargetException,
            IllegalAccessException {
        if (!parsed) {
            throw new IllegalStateException("The pojo class has not been parsed.");
        }

        // A 100 response is ignored unless some service method carries Invite100TryingResponse.
        if (resp.getStatus() == 100 && !pojoAnnotatedWithInvite100TryingResponse) {
            return false;
        }

        // Code matching scans the natural order; a descriptor with neither codes nor ranges also
        // matches here, as a catch-all for its methods and predicates.
        ServletPojoBeanDescriptor.PojoResponseMethodDescriptor matchedCodeMethod = null;
        for (ServletPojoBeanDescriptor.PojoResponseMethodDescriptor methodDesc : responseMethods) {
            if (methodDesc.matchResponseCode(resp)) {
                matchedCodeMethod = methodDesc;
                break;
            }
        }

        ServletPojoBeanDescriptor.PojoResponseMethodDescriptor matchedRangeMethod = null;
        // Range matching scans the comparator order, where a smaller covered span ranks earlier;
        // AnyMethod descriptors are reached only through this loop.
        for (ServletPojoBeanDescriptor.PojoResponseMethodDescriptor methodDesc : responseMethods_rangeOrder) {
            if (methodDesc.matchResponseRange(resp)) {
                matchedRangeMethod = methodDesc;
                break; // the one with smallest size
            }
        }

        // When both candidates are found, the one with fewer SipMethod names wins; see
        // selectSmallerSipMethod.
        ServletPojoBeanDescriptor.PojoResponseMethodDescriptor selectedMethod = selectSmallerSipMethod(matchedCodeMethod,
                matchedRangeMethod);

        if (selectedMethod != null) {
            return callPojoMethod(pojoBean, resp, selectedMethod.method);
        }
        return false;
    }

    /**
     * Returns whichever argument is non-null, or null when both are null. When both exist,
     * isSameSize compares their SipMethod counts with 0 read as Integer.MAX_VALUE, and a tie goes
     * to the code match. Example: a code match with {INVITE} (count 1) against a range match with
     * no SipMethod (0, read as MAX) gives 1 - MAX, which is negative, so the code match is chosen.
     */
    private PojoResponseMethodDescriptor selectSmallerSipMethod(PojoResponseMethodDescriptor matchedCodeMethod,
            PojoResponseMethodDescriptor matchedRangeMethod) {
        PojoResponseMethodDescriptor selectedMethod = null;
        if (matchedCodeMethod == null) {
            selectedMethod = matchedRangeMethod;
        } else if (matchedRangeMethod == null) {
            selectedMethod = matchedCodeMethod;
        } else { // both are not null
            int result = isSameSize(matchedCodeMethod.methodSet.size(), matchedRangeMethod.methodSet.size());
            if (result <= 0) {
                selectedMethod = matchedCodeMethod;
            } else {
                selectedMethod = matchedRangeMethod;
            }
        }
        return selectedMethod;
    }

    /**
     * Orders two set sizes so that the smaller non-zero size comes first and an empty set (0)
     * comes last; only the sign of the result matters. Both inputs are sizes and never negative,
     * so the subtraction stays in int range: sizes 2 and 0 give 2 - Integer.MAX_VALUE, which is
     * negative; 0 and 0 give 0.
     */
    int isSameSize(int size1, int size2) {
        int count1 = size1;
        int count2 = size2;
        if (count1 == 0) {
            count1 = Integer.MAX_VALUE;
        }
        if (count2 == 0) {
            count2 = Integer.MAX_VALUE;
        }
        return count1 - count2;
    }

    /**
     * Lists the class, the parsed flag and every descriptor in all three sets, separated by CRLF;
     * parsing error messages embed this text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("POJO Descriptor for ").append(pojoClass);
        sb.append("(parsed=").append(parsed).append(")");
        sb.append("\r\n").append("  ").append("Request service methods: ");
        for (PojoRequestMethodDescriptor reqDesc : requestMethods) {
            sb.append("\r\n").append(reqDesc);
        }
        sb.append("\r\n").append("  ").append("Response service methods: ");
        for (PojoResponseMethodDescriptor respDesc : responseMethods) {
            sb.append("\r\n").append(respDesc);
        }
        sb.append("\r\n").append("  ").append("Response service methods(range order): ");
        for (PojoResponseMethodDescriptor respDesc : responseMethods_rangeOrder) {
            sb.append("\r\n").append(respDesc);
        }

        return sb.toString();
    }

    /**
     * Collects the annotations of type annType on m. An annotation is taken either because it is
     * of that type itself, or because its own annotation type carries annType as a
     * meta-annotation. Annotations are compared by equals, that is by type and member values, so
     * two that resolve to the same value fail the parse. Returns an empty set, never null, when
     * none are found.
     */
    private static <A extends Annotation> Set<A> extractAnnotations(final Method m, final Class<A> annType) throws SipAnnotationParsingException {
        Annotation[] anns = m.getAnnotations();
        Set<A> annotationSet = new HashSet<A>();
        for (Annotation ann : anns) {
            A matchedAnnotation;
            if (ann.annotationType().equals(annType)) {
                // The unchecked cast holds because annotationType equals annType.
                matchedAnnotation = (A)ann;
            } else {
                matchedAnnotation = ann.annotationType().getAnnotation(annType);
            }
            if (matchedAnnotation != null) {
                if (!annotationSet.add(matchedAnnotation)) {
                    throw new SipAnnotationParsingException("Duplicated annotation is annotated on " + m);
                }
            }
        }
        return annotationSet;
    }

    /**
     * The raw Set lets one helper feed both the request set and the two response sets. TreeSet.add
     * returns false when the set's comparator or compareTo ranks desc equal to an existing
     * element, even if equals would differ. That is reported as a clash, with the whole descriptor
     * dumped for context.
     */
    private void addMethodDesc(PojoRequestMethodDescriptor desc, Set descSet) throws SipAnnotationParsingException {
        if (!descSet.add(desc)) {
            throw new SipAnnotationParsingException("Two methods are annotated with the same annotations." +
                    "The current one is \r\n" + desc + " \r\n" +
                    " and the descriptor of pojo bean is \r\n" + this);
        }
    }

    // ############################
    //      Inner Classes
    // ############################

    private class PojoRequestMethodDescriptor implements Comparable<PojoRequestMethodDescriptor> {

        /**
         * Upper-cased SipMethod names in sorted order, so iterator().next() gives the
         * alphabetically first name; an empty set means any SIP method.
         */
        Set<String> methodSet;
        Set<SipMethod> methodAnnotationSet;
        Set<SipPredicate> predicateAnnotationSet;
        /**
         * Predicate instances kept in class-name order; two SipPredicate annotations naming the
         * same class keep only one instance.
         */
        Set<Predicate> predicateSet;
        Method method;
        boolean isAnnotatedByAnyMethod;

        /**
         * Instantiates one Predicate per SipPredicate through createPredicate, so predicate
         * classes need an accessible no-argument constructor. Also rejects AnyMethod combined with
         * SipMethod, repeating the check parsePojo makes.
         */
        PojoRequestMethodDescriptor(Method m, Set<SipMethod> sMethods, Set<SipPredicate> sPredicates,
                boolean isAnyMethod) throws SipAnnotationParsingException {
            if (sMethods == null || sPredicates == null) {
                throw new NullPointerException("Either SipMethods or SipPredicates is null");
            }

            if (isAnyMethod && sMethods.size() > 0) {
                throw new SipAnnotationParsingException("The method " + m + " is annotated by both @AnyMethod and @SipMethod");
            }
            this.isAnnotatedByAnyMethod = isAnyMethod;

            method = m;
            methodSet = new TreeSet<String>();
            String methodName;
            for (SipMethod methodAnnotation : sMethods) {
                // Stored names are upper-cased, and match looks up msg.getMethod() exactly as it
                // arrives, so the message's method must be upper-case to match.
                methodName = methodAnnotation.value().toUpperCase();
                methodSet.add(methodName);
            }
            this.methodAnnotationSet = sMethods;

            predicateAnnotationSet = sPredicates;
            predicateSet = new TreeSet<Predicate>(new PredicateComparator());
            for (SipPredicate predicateAnnotation : predicateAnnotationSet) {
                predicateSet.add(createPredicate(predicateAnnotation));
            }
        }

        /**
         * Returns true when the method filter passes (it is skipped for AnyMethod or an empty
         * methodSet) and at least one predicate accepts msg.
         */
        public boolean match(SipServletMessage msg) {
            if (!isAnnotatedByAnyMethod) {
                if (!methodSet.isEmpty()) {
                    if (!methodSet.contains(msg.getMethod())) {
                        return false;
                    }
                }
            }

            if (!predicateMatched(msg)) {
                return false;
            }

            return true;
        }

        /**
         * Predicates combine with OR, and an empty set accepts every message. They are tried in
         * class-name order, and the loop stops at the first true.
         */
        boolean predicateMatched(SipServletMessage msg) {
            if (predicateSet.isEmpty()) {
                return true;
            }
            for (Predicate predicate : predicateSet) {
                if (predicate.apply(msg)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Defines the request set's order: AnyMethod descriptors last, then more predicates first,
         * then fewer SipMethod names first, then by first method name when the name sets are
         * disjoint. A result of 0 makes the TreeSet treat the two as duplicates. This happens for
         * any two AnyMethod descriptors, and for descriptors with the same predicate classes whose
         * name sets are both empty or share a name. Example: {INVITE} against {BYE} gives
         * "INVITE".compareTo("BYE") > 0, so BYE sorts first.
         */
        public int compareTo(PojoRequestMethodDescriptor other) {
            if (other == null) {
                return -1;
            }

            if (isAnnotatedByAnyMethod || other.isAnnotatedByAnyMethod) {
                return compareAnyMethod(isAnnotatedByAnyMethod, other.isAnnotatedByAnyMethod);
            }

            int result = comparePredicate(predicateSet, other.predicateSet);
            if (result == 0) {
                result = isSameSize(methodSet.size(), other.methodSet.size());
                if (result == 0) {
                    result = isMethodSetOverlap(methodSet, other.methodSet);
                }
            }
            return result;
        }

        /**
         * Returns 1 when only the first is AnyMethod, -1 when only the second is, and 0 when both
         * or neither are, which puts AnyMethod descriptors after all others.
         */
        int compareAnyMethod(boolean isAnyMethod1, boolean isAnyMethod2) {
            if (isAnyMethod1 && !isAnyMethod2) {
                return 1;
            } else if (!isAnyMethod1 && isAnyMethod2) {
                return -1;
            }
            return 0;
        }

        /**
         * Reached only after the two sizes tested equal, so either both sets are empty or neither
         * is. Any shared name returns 0; disjoint sets are ordered by their alphabetically first
         * names.
         */
        int isMethodSetOverlap(Set<String> methodSet1, Set<String> methodSet2) {
            if (methodSet1.isEmpty() && methodSet2.isEmpty()) {
                return 0;
            }

            for (String s : methodSet1) {
                if (methodSet2.contains(s)) {
                    return 0;
                }
            }

            return methodSet1.iterator().next().compareTo(methodSet2.iterator().next());
        }

        /**
         * More predicates sort first: sizes 2 against 1 give 1 - 2 = -1. Equal non-zero counts are
         * compared class name by class name in the sets' sorted order, so 0 means the same
         * predicate classes.
         */
        int comparePredicate(Set<Predicate> myPredicate, Set<Predicate> otherPredicate) {
            if (myPredicate.isEmpty() && otherPredicate.isEmpty()) {
                return 0;
            }

            int result = otherPredicate.size() - myPredicate.size();
            if (result == 0) {
                Iterator<Predicate> myPredicateIterator = myPredicate.iterator();
                Iterator<Predicate> otherPredicateIterator = otherPredicate.iterator();
                while (myPredicateIterator.hasNext()) {
                    result = myPredicateIterator.next().getClass().getName().compareTo(otherPredicateIterator.next().getClass().getName());
                    if (result != 0) {
                        return result;
                    }
                }
            }
            return result;
        }

        /**
         * TreeSet membership relies on compareTo, not on this method; equals compares the
         * AnyMethod flag, the method names and the SipPredicate annotations.
         */
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object arg) {
            if (arg == null) {
                return false;
            }
            // Only an argument of this descriptor's own class passes this check, so request and
            // response descriptors are never equal to each other.
            if (arg.getClass() != getClass()) {
                return false;
            }

            PojoRequestMethodDescriptor other = (PojoRequestMethodDescriptor) arg;
            return (this.isAnnotatedByAnyMethod == other.isAnnotatedByAnyMethod)
                    && this.methodSet.equals(other.methodSet)
                    && this.predicateAnnotationSet.equals(other.predicateAnnotationSet);
        }

        @Override
        public int hashCode() {
            // Built from the same three fields equals compares, so equal descriptors share a hash
            // code.
            int code = methodSet.hashCode() * 13 + predicateAnnotationSet.hashCode() * 7;
            return isAnnotatedByAnyMethod ? code + 1 : code;
        }

        /**
         * Shows the SipMethod annotations, the SipPredicate annotations and the Java method, one
         * per indented line.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("    ").append(methodAnnotationSet);
            sb.append("\r\n").append("    ").append(predicateAnnotationSet);
            sb.append("\r\n").append("    ").append(method).append("\r\n");
            return sb.toString();
        }

        /**
         * Creates the predicate with Class.newInstance; instantiation and access failures are
         * wrapped in SipAnnotationParsingException so that they fail the parse.
         */
        private Predicate createPredicate(SipPredicate predicateAnnotation) throws SipAnnotationParsingException {
            Class<? extends Predicate> clazz = predicateAnnotation.value();
            try {
                return clazz.newInstance();
            } catch (InstantiationException e) {
                throw new SipAnnotationParsingException(e);
            } catch (IllegalAccessException e) {
                throw new SipAnnotationParsingException(e);
            }
        }

        /**
         * Orders predicates by fully qualified class name, so instances of the same class compare
         * as equal.
         */
        class PredicateComparator implements Comparator<Predicate> {

            @Override
            public int compare(Predicate o1, Predicate o2) {
                return o1.getClass().getName().compareTo(o2.getClass().getName());
            }
        }
    }

    /**
     * Adds the status-code conditions of SipResponseCode and SipResponseRange to the inherited
     * method and predicate filters, plus the orderings the response sets use.
     */
    private class PojoResponseMethodDescriptor extends PojoRequestMethodDescriptor {

        /**
         * Sorted by begin, then end, through SipResponseRangeComparator.
         */
        Set<SipResponseRange> rangeSet;
        /**
         * Sorted status codes, so iterator().next() is the lowest one.
         */
        Set<Integer> codeSet = new TreeSet<Integer>();

        PojoResponseMethodDescriptor(Method m,
                Set<SipMethod> sMethods,
                Set<SipPredicate> sPredicates,
                Set<SipResponseCode> sCodes,
                Set<SipResponseRange> sRanges,
                boolean isAnyMethod
        ) throws SipAnnotationParsingException {
            super(m, sMethods, sPredicates, isAnyMethod);

            for (SipResponseCode c : sCodes) {
                if (!codeSet.add(c.value())) {
                    throw new SipAnnotationParsingException("There is same  SipResponseCode" + c + " on " + method);
                }
            }
            rangeSet = new TreeSet<SipResponseRange>(new SipResponseRangeComparator());
            for (SipResponseRange range : sRanges) {
                // Both bounds are inclusive, so a begin equal to the end is a one-code range.
                if (range.end() < range.begin()) {
                    throw new SipAnnotationParsingException("Illegal SipResponseRange " + range + " on " + method);
                }
                // A range with the same begin and end as another range on this method fails the
                // parse.
                if (!rangeSet.add(range)) {
                    throw new SipAnnotationParsingException("There is same range among these SipResponseRange annotations " + sRanges + " on " + method);
                }
            }
        }

        /**
         * Matches when the method filter and a predicate pass and the status is in codeSet, or
         * when the descriptor has neither codes nor ranges. A descriptor with ranges only never
         * matches here; matchResponseRange handles it.
         */
        public boolean matchResponseCode(SipServletMessage msg) {

            // AnyMethod descriptors are only matched through the range order
            if (isAnnotatedByAnyMethod) {
                return false;
            }
            if (!methodSet.isEmpty()) {
                if (!methodSet.contains(msg.getMethod())) {
                    return false;
                }
            }

            if (predicateMatched(msg)) {
                if (codeSet.isEmpty() && rangeSet.isEmpty()) {
                    return true;
                }

                // The cast relies on the caller passing a response, as invokeServiceMethod does.
                SipServletResponse resp = (SipServletResponse) msg;
                int respCode = resp.getStatus();
                if (codeSet.contains(respCode)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Uses the inherited match, so AnyMethod skips the method filter here. The status must
         * then fall inside an inclusive range, unless the descriptor has neither codes nor ranges.
         * A descriptor with codes only never matches here. Example: the range 400-499 matches
         * status 486 but not 500.
         */
        public boolean matchResponseRange(SipServletMessage msg) {
            if (super.match(msg)) {
                SipServletResponse resp = (SipServletResponse) msg;
                int respCode = resp.getStatus();
                if (codeSet.isEmpty() && rangeSet.isEmpty()) {
                    return true;
                }
                for (SipResponseRange rangeAnnotation : rangeSet) {
                    if (rangeAnnotation.begin() <= respCode
                            && rangeAnnotation.end() >= respCode) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Natural order of responseMethods: AnyMethod last, then the counts in compareSetSize,
         * then the overlap checks in comapreOverlap. A plain request descriptor passed as other
         * gets -1.
         */
        public int compareTo(PojoRequestMethodDescriptor other) {
            if (other == null) {
                return -1;
            }

            int result = -1;
            if (other instanceof PojoResponseMethodDescriptor) {
                PojoResponseMethodDescriptor otherMD = (PojoResponseMethodDescriptor) other;
                if (isAnnotatedByAnyMethod || otherMD.isAnnotatedByAnyMethod) {
                    return compareAnyMethod(isAnnotatedByAnyMethod, otherMD.isAnnotatedByAnyMethod);
                }
                result = compareSetSize(this, otherMD);
                if (result == 0) {
                    result = comapreOverlap(this, otherMD);
                }
            }
            return result;
        }

        /**
         * Compares predicate count and classes, then SipMethod count, then SipResponseCode count,
         * with 0 counts read as Integer.MAX_VALUE; the first non-zero result decides.
         */
        private int compareSetSize(PojoResponseMethodDescriptor myMD, PojoResponseMethodDescriptor otherMD) {
            int result = comparePredicate(myMD.predicateSet, otherMD.predicateSet);
            if (result == 0) {
                result = isSameSize(myMD.methodSet.size(), otherMD.methodSet.size());
                if (result == 0) {
                    result = isSameSize(myMD.codeSet.size(), otherMD.codeSet.size());
                }
            }
            return result;
        }

        /**
         * Runs only after the counts tie, and moves on to the status conditions when the method
         * names overlap or are both empty. Without codes (then neither side has any, since the
         * code counts tied), the ranges must cover the same span and, if present, overlap to give
         * 0. With codes, any shared code gives 0. A result of 0 makes the set reject the
         * descriptor as a duplicate.
         */
        private int comapreOverlap(PojoResponseMethodDescriptor myMD, PojoResponseMethodDescriptor otherMD) {
            int result = isMethodSetOverlap(myMD.methodSet, otherMD.methodSet);
            if (result == 0) {
                if (myMD.codeSet.isEmpty()) {
                    result = isSameRangeSpan(myMD.rangeSet, otherMD.rangeSet, 0);
                    if (result == 0 && !myMD.rangeSet.isEmpty()) {
                        result = isRangeSetOverlap(myMD.rangeSet, otherMD.rangeSet, null);
                    }
                } else {
                    result = isCodeSetOverlap(myMD.codeSet, otherMD.codeSet);
                }
            }
            return result;
        }

        /**
         * Any shared code gives 0; disjoint sets are ordered by their lowest codes, so {404}
         * against {486} gives -82. An empty side returns Integer.MIN_VALUE, ranking the first set
         * earlier.
         */
        private int isCodeSetOverlap(Set<Integer> codeSet1, Set<Integer> codeSet2) {
            if (codeSet1.isEmpty() || codeSet2.isEmpty()) {
                return Integer.MIN_VALUE;
            }

            for (Integer c1 : codeSet1) {
                for (Integer c2 : codeSet2) {
                    if (c1.equals(c2)) {
                        return 0;
                    }
                }
            }

            return codeSet1.iterator().next() - codeSet2.iterator().next();
        }

        /**
         * Counts the distinct codes each side covers: the sum of inclusive widths minus the
         * double-counted part from rangeOverlapSize. isSameSize then puts the smaller span first
         * and treats 0 (no ranges) as largest. Example: 400-499 and 450-599 give 100 + 150 - 50 =
         * 200 codes. codeSize is added to both sides, and callers pass 0.
         */
        private int isSameRangeSpan(Set<SipResponseRange> rangeSet1, Set<SipResponseRange> rangeSet2, int codeSize) {
            int span1 = 0;
            for (SipResponseRange r : rangeSet1) {
                span1 += (r.end() - r.begin() + 1);
            }
            int overlapSize1 = rangeOverlapSize(rangeSet1);
            span1 -= overlapSize1;

            int span2 = 0;
            for (SipResponseRange r : rangeSet2) {
                span2 += r.end() - r.begin() + 1;
            }
            int overlapSize2 = rangeOverlapSize(rangeSet2);
            span2 -= overlapSize2;

            return isSameSize(span1 + codeSize, span2 + codeSize);
        }

        /**
         * Returns how many codes are counted more than once when the widths of the sorted ranges
         * are summed. Ranges are merged left to right while they overlap the running range, and
         * each overlap's inclusive width is added. Example: 400-499, 420-480 and 450-470 add 61
         * and 21, so 182 - 82 = 100, the size of 400-499. Sets of zero or one range return 0.
         */
        private int rangeOverlapSize(Set<SipResponseRange> rangeSet) {
            int result = 0;
            if (rangeSet.size() <= 1) {
                return result;
            }

            SipResponseRange[] rangeArray = new SipResponseRange[rangeSet.size()];
            rangeSet.toArray(rangeArray);

            Range r;
            int i = 0;
            // the inner loop advances i to the first range that no longer overlaps the merged one
            while (i < rangeArray.length - 1) {
                r = new Range(rangeArray[i].begin(), rangeArray[i].end());
                for (int j = i + 1; j < rangeArray.length; j++) {
                    i = j;

                    // Both ends are inclusive, so 400-499 and 500-599 are disjoint here, while
                    // 400-500 and 500-599 share 500.
                    if (r.begin > rangeArray[j].end() || r.end < rangeArray[j].begin()) {
                        break;
                    }
                    result += Math.min(r.end, rangeArray[j].end()) - Math.max(r.begin, rangeArray[j].begin()) + 1;
                    r.begin = Math.min(r.begin, rangeArray[j].begin());
                    r.end = Math.max(r.end, rangeArray[j].end());
                }
            }
            return result;
        }

        /**
         * Two ranges overlap when each begins no later than the other ends. With overlapSet null,
         * the first overlap returns 0; otherwise every shared code is added to overlapSet, and a
         * non-empty set gives 0. Disjoint sets are ordered by the begins of their lowest ranges,
         * so 400-499 against 500-599 gives -100; an empty side gives Integer.MIN_VALUE.
         */
        private int isRangeSetOverlap(Set<SipResponseRange> rangeSet1, Set<SipResponseRange> rangeSet2, Set<Integer> overlapSet) {
            if (rangeSet1.isEmpty() || rangeSet2.isEmpty()) {
                return Integer.MIN_VALUE;
            }

            for (SipResponseRange r1 : rangeSet1) {
                for (SipResponseRange r2 : rangeSet2) {
                    if (r2.begin() <= r1.end()
                            && r2.end() >= r1.begin()) {
                        if (overlapSet != null) {
                            for (int i = Math.max(r1.begin(), r2.begin()); i <= Math.min(r1.end(), r2.end()); i++) {
                                overlapSet.add(i);
                            }
                        } else {
                            return 0;
                        }
                    }
                }
            }

            if (overlapSet != null && !overlapSet.isEmpty()) {
                return 0;
            } else {
                return rangeSet1.iterator().next().begin() - rangeSet2.iterator().next().begin();
            }
        }

        /**
         * super.equals already checks the argument's class and the method, predicate and AnyMethod
         * fields; this adds the ranges and codes.
         */
        @Override
        public boolean equals(Object arg) {
            if (!super.equals(arg)) {
                return false;
            }

            if (arg.getClass() != PojoResponseMethodDescriptor.class) {
                return false;
            }

            PojoResponseMethodDescriptor other = (PojoResponseMethodDescriptor) arg;
            return (this.rangeSet.equals(other.rangeSet) && this.codeSet.equals(other.codeSet));
        }

        @Override
        public int hashCode() {
            // Mixes in the ranges and codes so that descriptors equal under equals share a hash
            // code.
            return super.hashCode() * 13 + this.rangeSet.hashCode() * 7 + this.codeSet.hashCode();
        }

        /**
         * Like the request form, with the ranges and codes on their own lines before the Java
         * method.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("    ").append(methodAnnotationSet);
            sb.append("\r\n").append("    ").append(predicateAnnotationSet);
            sb.append("\r\n").append("    ").append(rangeSet);
            sb.append("\r\n").append("    ").append(codeSet);
            sb.append("\r\n").append("    ").append(method).append("\r\n");
            return sb.toString();
        }

        /**
         * Mutable pair that rangeOverlapSize grows as it merges overlapping ranges.
         */
        private class Range {
            int begin = 0;
            int end = 0;

            Range(int begin, int end) {
                this.begin = begin;
                this.end = end;
            }
        }

        /**
         * Orders ranges by begin, then end; two ranges compare as 0, and so count as duplicates,
         * only when both bounds match.
         */
        private class SipResponseRangeComparator implements Comparator<SipResponseRange> {

            @Override
            public int compare(SipResponseRange o1, SipResponseRange o2) {
                int result = o1.begin() - o2.begin();
                if (result == 0) {
                    result = o1.end() - o2.end();
                }
                return result;
            }
        }
    }

    /**
     * Order of responseMethods_rangeOrder, which the range search walks: AnyMethod last, then
     * predicates, SipMethod count and covered range span, then the overlap of names, ranges and
     * codes. Narrower spans come first, so the first range match is the tightest one.
     */
    private class PojoResponseMethodComparator implements Comparator<PojoResponseMethodDescriptor> {

        public int compare(PojoResponseMethodDescriptor respMtdDesc1, PojoResponseMethodDescriptor respMtdDesc2) {
            if (respMtdDesc1.isAnnotatedByAnyMethod
                    || respMtdDesc2.isAnnotatedByAnyMethod) {
                return respMtdDesc1.compareAnyMethod(respMtdDesc1.isAnnotatedByAnyMethod, respMtdDesc2.isAnnotatedByAnyMethod);
            }

            int result = compareSetSize(respMtdDesc1, respMtdDesc2);
            if (result == 0) {
                result = compareOverlap(respMtdDesc1, respMtdDesc2);
            }
            return result;
        }

        /**
         * Unlike the natural order, the third key here is the number of codes the ranges cover,
         * not the number of SipResponseCode values.
         */
        private int compareSetSize(PojoResponseMethodDescriptor myMD, PojoResponseMethodDescriptor otherMD) {
            int result = myMD.comparePredicate(myMD.predicateSet, otherMD.predicateSet);
            if (result == 0) {
                result = isSameSize(myMD.methodSet.size(), otherMD.methodSet.size());
                if (result == 0) {
                    result = myMD.isSameRangeSpan(myMD.rangeSet, otherMD.rangeSet, 0);
                }
            }
            return result;
        }

        /**
         * With overlapping or both-empty method names, the codes shared by the two range sets are
         * collected. Codes then decide, by count and then overlap, when this side has no ranges
         * (nor the other, as the spans tied) or one side's SipResponseCode values cover every
         * shared code. Otherwise the range result stands, and ranges sharing unlisted codes give
         * 0. Example: both sides 400-499, one with code {404}: 100 codes are shared and neither
         * side lists them all, so adding the second to this set fails.
         */
        private int compareOverlap(PojoResponseMethodDescriptor myMD, PojoResponseMethodDescriptor otherMD) {
            int result = myMD.isMethodSetOverlap(myMD.methodSet, otherMD.methodSet);
            if (result == 0) {
                Set<Integer> rangeOverlapSet = new HashSet<Integer>();
                result = myMD.isRangeSetOverlap(myMD.rangeSet, otherMD.rangeSet, rangeOverlapSet);
                if (myMD.rangeSet.isEmpty() || (result == 0 && (
                            myMD.codeSet.containsAll(rangeOverlapSet) || otherMD.codeSet.containsAll(rangeOverlapSet)
                        ))) {
                    // The side with fewer codes ranks first, and no codes counts as the most.
                    result = isSameSize(myMD.codeSet.size(), otherMD.codeSet.size());
                    if (result == 0 && !myMD.codeSet.isEmpty()) {
                        result = myMD.isCodeSetOverlap(myMD.codeSet, otherMD.codeSet);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Default argument values for reflective calls: boxed zero or false for each primitive type,
     * and null for any type absent from the map.
     */
    static class Utils {
        /**
         * These fields are never assigned, so they hold the language defaults, which the map
         * stores boxed.
         */
        private static char DEFAULT_CHAR;
        private static boolean DEFAULT_BOOLEAN;
        private static byte DEFAULT_BYTE;
        private static short DEFAULT_SHORT;
        private static int DEFAULT_INT;
        private static long DEFAULT_LONG;
        private static float DEFAULT_FLOAT;
        private static double DEFAULT_DOUBLE;

        private static Map<Class, Object> DEAULT_VALUE_MAP = new HashMap<Class, Object>();
        static {
            DEAULT_VALUE_MAP.put(char.class, DEFAULT_CHAR);
            DEAULT_VALUE_MAP.put(boolean.class, DEFAULT_BOOLEAN);
            DEAULT_VALUE_MAP.put(byte.class, DEFAULT_BYTE);
            DEAULT_VALUE_MAP.put(short.class, DEFAULT_SHORT);
            DEAULT_VALUE_MAP.put(int.class, DEFAULT_INT);
            DEAULT_VALUE_MAP.put(long.class, DEFAULT_LONG);
            DEAULT_VALUE_MAP.put(float.class, DEFAULT_FLOAT);
            DEAULT_VALUE_MAP.put(double.class, DEFAULT_DOUBLE);
        }

        /**
         * Returns null for reference types and for any class not in the map; for a primitive class
         * the boxed value is of its wrapper type.
         */
        @SuppressWarnings("unchecked")
        static <T> T getDefaultValue(Class<T> clazz) {
            return (T) DEAULT_VALUE_MAP.get(clazz);
        }

        /**
         * Produces one default per parameter type, in order. callPojoMethod then replaces slot 0
         * with the message, so the array must have at least one entry, which parsePojo ensures by
         * rejecting parameterless service methods.
         */
        static Object[] getDefaultValues(Class[] types) {
            Object[] results = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                results[i] = getDefaultValue(types[i]);
            }
            return results;
        }
    }

}
