/*
 * Keeps the Diameter-annotated beans of deployed modules and picks the bean and observer method
 * that should receive an incoming Diameter message. addDiameterBean turns each bean class into a
 * DiameterBeanDescriptor. The descriptor holds the bean's @DiameterBean application id and its
 * peer, origin and destination host/realm lists, with ${name} values resolved from JNDI env
 * entries. It also holds the command code of each observer method, taken from @DiameterObserver.
 * Descriptors sit in a TreeSet, so selection walks them in compareTo order: concrete application
 * ids and more specific node lists are tried before wildcards. Each call wraps the message in a
 * DiameterMessageHolder, and clear drops one module's beans.
 */
package com.bea.wcp.diameter.extension;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.beans.DiameterBean;
import com.bea.wcp.diameter.beans.DiameterNode;
import com.bea.wcp.diameter.beans.DiameterObserver;
import com.bea.wcp.diameter.provider.AbstractProvider;
import com.bea.wcp.sip.i18n.SetupLogger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.ObserverMethod;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
   * select the matching bean
 */
class DiameterBeanSelector {

	private static final DebugCategory DEBUG = Debug.getCategory("wlss.Diameter" );
	/**
	 * Ordered by DiameterBeanDescriptor.compareTo, which TreeSet also uses as equality. A
	 * descriptor that compares 0 with one already present is refused by add, and iteration order
	 * decides which bean wins a message.
	 */
	private final Set<DiameterBeanDescriptor> diameterBeans = new TreeSet<DiameterBeanDescriptor>();
	/**
	 * Supplies the local node host, used as the destination host of requests that carry none.
	 */
	private final AbstractProvider provider;


	DiameterBeanSelector(AbstractProvider provider){
		this.provider = provider;
	}

	/**
	   * parse the diameter bean and add to the internal collection.
	 * @param bean the diameter bean
	 * @param observers the observer methods belong to this diameter bean
	 */
	final void addDiameterBean(Class<?> bean,List<ObserverMethod<?>> observers,String moduleName){
		// A class already registered for the same module is ignored before any parsing or JNDI
		// lookup runs, so repeated registration does nothing.
		for(DiameterBeanDescriptor dbd: diameterBeans){
			if(dbd.getBeanName().equals(bean.getName()) && dbd.getModuleName().equals(moduleName))return;
		}
		DiameterBeanDescriptor beanDptr = new DiameterBeanDescriptor(bean,observers,moduleName);
		beanDptr.parse();
		// add returns false only when compareTo gives 0. That means same module, application id
		// and node lists, plus at least one observer method with the same code and observed type.
		// Such a pair would make dispatch ambiguous, so registration fails.
		if(!diameterBeans.add(beanDptr)){
			throw new IllegalArgumentException("Two DiameterBean with same Anotation and Observer Method." +
					"The current one is \r\n" + beanDptr + " \r\n and the other DiameterBeans is \r\n"+diameterBeans);
		}
		if(DEBUG.isEnabled())com.bea.wcp.sip.util.Debug.say("add DiameterBean ["+bean+"] with observer method:"+observers);
	}

	/**
	 * select the DiameterBean by its annotation , The DiameterBeans hold on the Annotation:
	 * {applicationId, peers, origins, destinations}
	 * @param msg the message
	 * @return the matched DiameterBean
	 */
	final DiameterBeanDescriptor selectDiameterBean(Message msg){
		// Built once per call and reused against every descriptor.
		DiameterMessageHolder dmsg = new DiameterMessageHolder(msg);
		// The first bean in sorted order with a matching method wins; null when none matches.
		for(DiameterBeanDescriptor dbd:diameterBeans){
			ObserverMethod<?> om = dbd.selectMethod(dmsg);
			if(om != null){
				return dbd;
			}
		}
		return null;
	}

	/**
	 * select the method to be invoked for the message
	 * @param msg the request message
	 * @param moduleName the module name of this DiameterBeans belong to
	 * @return the observer method
	 */
	final ObserverMethod<?> resolveObserverMethod(Message msg,String moduleName){
		DiameterMessageHolder dmsg = new DiameterMessageHolder(msg);
		for(DiameterBeanDescriptor dbd:diameterBeans){
			// Only beans of the given module are tried; null when none of them matches.
			if(dbd.getModuleName().equals(moduleName)){
				ObserverMethod<?> om = dbd.selectMethod(dmsg);
				if(om != null){
					return om;
				}
			}
		}
		return null;
	}

	/**
	 * remove all DiameterBeans belong to the module
	 * @param muduleName the module name
	 */
	final void clear(String muduleName){
		// Matches are collected first and removed afterwards, because removing from the TreeSet
		// while iterating it throws ConcurrentModificationException.
		List<DiameterBeanDescriptor> dbList = new ArrayList<DiameterBeanDescriptor>();
		for(DiameterBeanDescriptor db: diameterBeans){
			if(db.getModuleName().equals(muduleName)){
				dbList.add(db);
			}
		}
		for(DiameterBeanDescriptor db:dbList){
			diameterBeans.remove(db);
			// Runs after remove, because TreeSet.remove locates the entry through compareTo, which
			// reads the node lists that clear sets to null.
			db.clear();
		}
	}

	final class DiameterBeanDescriptor implements Comparable<DiameterBeanDescriptor>{

		private final String moduleName;
		private Class<?> beanClass;//hold the DiameterBean which use Diameter APIs
		private List<ObserverMethod<?>> observers;
		/**
		 * Sorted by ObserverMethodDescriptor.compareTo, so selectMethod tries code-specific and
		 * subtype-observing methods first.
		 */
		private Set<ObserverMethodDescriptor> observerMethods = new TreeSet<ObserverMethodDescriptor>();
		/**
		 * -1 means any application, both in matching and in ordering.
		 */
		private int applicationId = 0;
		/**
		 * An empty list matches any node; an entry with an empty host or realm matches any host or
		 * realm.
		 */
		private List<HostRealmPair> peers = new ArrayList<HostRealmPair>();
		private List<HostRealmPair> origins = new ArrayList<HostRealmPair>();
		private List<HostRealmPair> destinations = new ArrayList<HostRealmPair>();
		/**
		 * Matches only a whole value of the form ${name}. For example, "${peer.host}" yields group
		 * "peer.host", while "a${x}" is kept literally.
		 */
		private final Pattern ENV_PATTERN = Pattern.compile("^\\$\\{([a-zA-Z_0-9\\.-]+)\\}$");

		private DiameterBeanDescriptor(Class<?> diameterBeanClass,List<ObserverMethod<?>> observers,String moduleName){
			this.beanClass = diameterBeanClass;
			this.observers = observers;
			this.moduleName = moduleName;
		}

		/**
		 * parse the annotated bean class as DiameterBeanDescriptor
		 */
		void parse(){
			// Validation runs before the annotation is read. A method with @Observes whose first
			// parameter is not a Message aborts parse with IllegalArgumentException.
			checkObserverMethod();
			DiameterBean bean = beanClass.getAnnotation(DiameterBean.class);
			applicationId = bean.applicationId();
			for(DiameterNode dn:bean.peers()){
				peers.add(getNodeValue(dn));
			}
			for(DiameterNode dn:bean.origins()){
				origins.add(getNodeValue(dn));
			}
			for(DiameterNode dn:bean.destinations()){
				destinations.add(getNodeValue(dn));
			}

			// Each observer method keeps code 0 (any command) unless a @DiameterObserver qualifier
			// sets one.
			for(ObserverMethod<?> om : observers){
				Type t = om.getObservedType(); 
				ObserverMethodDescriptor omd = new ObserverMethodDescriptor(t,om);
				Set<Annotation> as = om.getObservedQualifiers();
				for(Annotation a: as){
					if(a.annotationType().equals(DiameterObserver.class)){
						int code = ((DiameterObserver)a).code();
						omd.setCode(code);
					}
				}
				// The set compares by code and observed type name, so two methods observing the
				// same type with the same code collide here.
				if(!observerMethods.add(omd)){
					throw new IllegalArgumentException("Two methods with same parameters and anotations." +
							"The current method is \r\n" + omd + " \r\n and the DiameterBean is \r\n"+this);
				}
			}
		}

		private HostRealmPair getNodeValue(DiameterNode dn){
			final String host = parseEnv(dn.host());
			final String realm = parseEnv(dn.realm());
			return new HostRealmPair(host,realm);
		}

		/**
		 * Any value that is not entirely a ${name} reference is returned unchanged.
		 */
		private String parseEnv(String envEntryName){
			Matcher matcher = ENV_PATTERN.matcher(envEntryName);
			if(!matcher.find())return envEntryName;

			return lookupJNDI(matcher.group(1));
		}

		private String lookupJNDI(String name){
			// Resolved under the component environment; for example, ${peer.host} becomes
			// java:comp/env/peer.host.
			String jndiName = "java:comp/env/"+name;
			String result = null;
			try {
				Context initialContext = new InitialContext();
				result = (String)initialContext.lookup(jndiName);
				return result;
			} catch (NamingException e1) {
				SetupLogger.logFailedToLookupJNDI(e1);
				throw new IllegalArgumentException("the DimaterBean using ${"+name+"} variable, "+
						"but can't find it in env-entry of sip.xml or web.xml."+this);
			}
		}

		/**
		 * Returns null when the bean's application id or nodes do not match. Otherwise it returns
		 * the first method in sorted order whose code is 0 or equals the command code and whose
		 * observed type is the message class or a supertype of it.
		 */
		public ObserverMethod<?> selectMethod(DiameterMessageHolder dmsg){
			if(!isBeanMatched(dmsg))return null;
			for(ObserverMethodDescriptor obm:observerMethods){
				if((obm.getCode() == 0 || obm.getCode() == dmsg.getCode()) &&
						obm.getObservedType().isAssignableFrom(dmsg.getMsgType())){
					return obm.getObserverMethod();
				}
			}
			return null;
		}

		private boolean isBeanMatched(DiameterMessageHolder dmsg){
			// The application id must be equal, or -1 for any. Each node list is checked with isSameNode.
			if( (getApplicationId() == -1 || dmsg.getAppId() == getApplicationId())
					&& isSameNode(dmsg.getPeers(), getPeers())
					&& isSameNode(dmsg.getOrigins(), getOrigins())
					&& isSameNode(dmsg.getDestinations(), getDestinations())){

				return true;
			}else{
				return false;
			}
		}

		/**
		 * The message offers one host/realm pair per role; any single entry of the bean list may
		 * match it. For example, entry (host "", realm "r1") matches message (h9, r1) but not (h9,
		 * r2).
		 */
		private boolean isSameNode(HostRealmPair hostRealm,List<HostRealmPair> dnode){
			if(dnode.isEmpty())return true;
			for(HostRealmPair dn:dnode){
				if((dn.getHost().length() == 0 || dn.getHost().equals(hostRealm.getHost()) )
						&& (dn.getRealm().length() == 0 || dn.getRealm().equals(hostRealm.getRealm()))){
					return true;
				}
			}
			return false;
		}


		private void checkObserverMethod(){
			Method methods[] = beanClass.getDeclaredMethods();
			for(Method m:methods){
				Annotation[][] annotations = m.getParameterAnnotations();
				// Methods without parameters are skipped.
				if(annotations.length > 0){
					boolean isObserver = false;
					boolean isDiameterObserver = false;
					for(Annotation annotation : annotations[0]){
						if(annotation.annotationType().equals(DiameterObserver.class)){
							isDiameterObserver = true;
						}else if(annotation.annotationType().equals(Observes.class)){
							isObserver = true;
						}
					}
					// Mismatched annotations are only reported to the debug log, not rejected.
					if(!isObserver && isDiameterObserver){
						if(DEBUG.isEnabled())com.bea.wcp.sip.util.Debug.say("the method [" + m + "] has @DiameterObserver annotation but don't has Observes annotation.");
					}
					if(isObserver && !isDiameterObserver && annotations[0].length > 1){
						if(DEBUG.isEnabled())com.bea.wcp.sip.util.Debug.say("the observer method [" + m + "] has other annotation than @DiameterObserver.");
					}
					if(isObserver){
						Class<?>[] paramTypes = m.getParameterTypes();
						// The first parameter may be Message or any subtype, such as Request or
						// Answer.
						if(!Message.class.isAssignableFrom(paramTypes[0])){
							throw new IllegalArgumentException("The method ["+m+"] is annotated with" +
									"Observes annotation, but the first parameter is not com.bea.wcp.diameter.Message");
						}
					}
				}
			}
		}

		/**
		 * compare two Diameter Bean
		 * In fact, this compare method is used to make an observer method to be invoked by a specific message.
		 * <ul>
		 * <li>the module name equal</li>
		 * <li>compare the applicationId annotation. the any applicationId (-1) is the largest</li>
		 * <li>compare host in peers annotation. the  any host (empty host) is the largest.
		 * <li>compare realm in peers annotation. the  any host (empty realm) is the largest.
		 * <li>call isObserverMethodOverlap method.</li>
		 * <li>compare bean name</li>
		 *</ul>
		 */
		@Override
		public int compareTo(DiameterBeanDescriptor bd) {

			// Module name is compared first, so beans of different modules never compare equal.
			if(bd == this) return 0;
			int result = this.getModuleName().compareTo(bd.getModuleName());
			if(result == 0){
				result = compareAppId(this.getApplicationId(),bd.getApplicationId());
				if(result == 0){
					result = compareNode(this.getPeers(), bd.getPeers());
					if(result == 0){
						result = compareNode(this.getOrigins(), bd.getOrigins());
						if(result == 0){
							result = compareNode(this.getDestinations(), bd.getDestinations());
						}
					}
				}
			}

			// When every criterion ties, distinct beans are ordered by class name. If they share
			// an observer method, 0 is returned instead, and TreeSet.add refuses the newcomer.
			if(result == 0 && !isObserverMethodOverlap(bd)){
				result = this.getBeanName().compareTo(bd.getBeanName());
			}
			return result;
		}

		/**
		 * check if this DiameterBean's method will override others.
		 * @param bd the other DiameterBean
		 */
		public boolean isObserverMethodOverlap(DiameterBeanDescriptor bd){
			// Overlap needs an equal application id and equal node lists, plus at least one
			// observer method the set considers equal (same code and observed type).
			if(this.getApplicationId() == bd.getApplicationId() 
					&& isNodeEquals(this.getPeers(),bd.getPeers())
					&& isNodeEquals(this.getOrigins(),bd.getOrigins())
					&& isNodeEquals(this.getDestinations(),bd.getDestinations())){
				for(ObserverMethodDescriptor om: bd.getObserverMethods()){
					if(observerMethods.contains(om)){
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Only concrete versus wildcard counts. Mine 4 and other -1 gives 0-1 = -1, so the
		 * concrete id sorts first. Ids 3 and 4 compare as 0 here.
		 */
		private int compareAppId(int myAppId,int otherAppId){
			int myAppIdBit = 0;
			int otherAppIdBit = 0;
			if(myAppId != -1){
				myAppIdBit = myAppIdBit | 0x01;
			}
			if(otherAppId != -1){
				otherAppIdBit = otherAppIdBit | 0x01;
			}
			return otherAppIdBit - myAppIdBit;
		}
		private int compareNode(List<HostRealmPair> myNode,List<HostRealmPair> otherNode){
			int myNodeLen = myNode.size();
			int otherNodeLen = otherNode.size();

			// An empty list (any node) counts as largest and sorts last. Otherwise the shorter
			// list sorts first; for example, sizes 1 and 2 give -1.
			if(myNodeLen == 0)myNodeLen = Integer.MAX_VALUE;
			if(otherNodeLen == 0)otherNodeLen = Integer.MAX_VALUE;
			int result = myNodeLen - otherNodeLen;
			if(result == 0){
				// For lists of equal size, the one with more non-empty hosts sorts first, then the
				// one with more non-empty realms.
				result = compareNodeHost(myNode,otherNode);
				if(result == 0){
					result = compareNodeRealm(myNode,otherNode);
				}
			}
			return result;
		}
		private int compareNodeHost(List<HostRealmPair> myNode,List<HostRealmPair> otherNode){
			int myNodeHostLen = 0;
			for(HostRealmPair dn: myNode){
				if(dn.getHost().length() != 0){
					myNodeHostLen++;
				}
			}
			int otherNodeHostLen = 0;
			for(HostRealmPair dn: otherNode){
				if(dn.getHost().length() != 0){
					otherNodeHostLen++;
				}
			}
			// For example, mine has 2 non-empty hosts and other has 1, giving -1, so mine sorts
			// first.
			return otherNodeHostLen - myNodeHostLen;
		}
		private int compareNodeRealm(List<HostRealmPair> myNode,List<HostRealmPair> otherNode){
			int myNodeRealmLen = 0;
			for(HostRealmPair dn: myNode){
				if(dn.getRealm().length() != 0){
					myNodeRealmLen++;
				}
			}
			int otherNodeRealmLen = 0;
			for(HostRealmPair dn: otherNode){
				if(dn.getRealm().length() != 0){
					otherNodeRealmLen++;
				}
			}
			return otherNodeRealmLen - myNodeRealmLen;
		}

		/**
		 * Equal when sizes match and each entry of mine has an identical host and realm somewhere
		 * in other; order is ignored.
		 */
		private boolean isNodeEquals(List<HostRealmPair> myNode,List<HostRealmPair> otherNode){
			if(myNode.size() == 0 && otherNode.size() == 0)return true;
			if(myNode.size() != otherNode.size())return false;
			for(HostRealmPair myn: myNode){
				boolean isEquals = false;
				for(HostRealmPair othern: otherNode){
					if(myn.getHost().equals(othern.getHost()) && myn.getRealm().equals(othern.getRealm())){
						isEquals = true;
					}
				}
				if(!isEquals)return false;
			}
			return true;
		}

		int getApplicationId() {
			return applicationId;
		}
		List<HostRealmPair> getPeers() {
			return peers;
		}
		List<HostRealmPair> getOrigins() {
			return origins;
		}
		List<HostRealmPair> getDestinations() {
			return destinations;
		}
		Set<ObserverMethodDescriptor> getObserverMethods(){
			return observerMethods;
		}
		String getBeanName(){
			return beanClass.getName();
		}
		String getModuleName(){
			return moduleName;
		}
		@Override
		public String toString(){
			StringBuilder sb =  new StringBuilder();
			sb.append("  ").append(beanClass.getAnnotation(DiameterBean.class));
			sb.append("\r\n").append("  ").append("public class ").append(beanClass.getName()).append(" {").append("\r\n");
			for(ObserverMethodDescriptor omd:observerMethods){
				sb.append("    ").append(omd.toString()).append("\r\n");
			}
			sb.append("  }")
			.append("\r\n");
			return sb.toString();
		}

		/**
		 * Drops references to the bean class, its lists and its observer methods. The descriptor
		 * must already be out of the set, because compareTo would then meet null lists.
		 */
		void clear(){
			beanClass = null;
			observers.clear();
			peers = null;
			origins = null;
			destinations = null;
			for(ObserverMethodDescriptor omd: observerMethods){
				omd.clear();
			}
			observerMethods.clear();
		}

		/**
		   * the description of observer method
		 */
		private class ObserverMethodDescriptor implements Comparable<ObserverMethodDescriptor>{
			private ObserverMethod<?> observerMethod;
			private Class<?> observedType;
			private int code = 0;
			ObserverMethodDescriptor(Type observedType,ObserverMethod<?> observermethod){
				// The observed type must be a plain Class; any other Type kind fails this cast
				// with ClassCastException.
				this.observedType = (Class<?>)observedType;
				this.observerMethod = observermethod;
			}
			void setCode(int code){
				this.code = code;
			}
			int getCode(){
				return code;
			}
			Class<?> getObservedType(){
				return observedType;
			}
			ObserverMethod<?> getObserverMethod(){
				return observerMethod;
			}

			/**
			 * Orders observer methods for matching: methods bound to a command code
			 * come before methods accepting any code, and methods observing a subtype
			 * come before methods observing its supertype.
			 */
			@Override
			public int compareTo(ObserverMethodDescriptor o) {
				if(o == this) return 0;

				if(this.getCode()!=0 && o.getCode()==0){//this has code;the other has any code
					return -1;
				}else if(this.getCode()==0 && o.getCode()!=0){//this has any code;the other has code
					return 1;
				}
				// Same type: the lower code sorts first, and equal codes return 0, which the set
				// treats as a duplicate.
				if(this.getObservedType().getName().equals(o.getObservedType().getName())){
					return this.getCode() - o.getCode();
				}else{
					if(this.getObservedType().isAssignableFrom(o.getObservedType())){
						return 1; // cast to the subClass is lesser
					}else if(o.getObservedType().isAssignableFrom(this.getObservedType())){
						return -1;//the same code is bigger than cast to subClass
					}else{
						return this.getObservedType().getName().compareTo(o.getObservedType().getName());// we can't make the method deterministic.
					}
				}
			}
			@Override
			public boolean equals(Object obj) {
				if(obj == this) return true;
				if(!(obj instanceof ObserverMethodDescriptor))return false;
				ObserverMethodDescriptor other = (ObserverMethodDescriptor)obj;
				// Uses the same notion of equality as compareTo when types match: same code and
				// same observed class name.
				return (this.getCode() == other.getCode()) && (this.getObservedType().getName().equals(other.getObservedType().getName()));
			}
			@Override
			public String toString(){
				StringBuilder sb = new StringBuilder();
				sb.append(observerMethod.toString()).append(" with @DiameterObserver(code=").append(this.getCode()).append(")");
				return sb.toString();
			}

			final void clear(){
				this.observerMethod = null;
			}
		}

	}
	/**
	   * hold the information of DiameterMessage
	 */
	private class DiameterMessageHolder {
		private int appId;
		private int code;
		private HostRealmPair peers;
		private HostRealmPair origins;
		private HostRealmPair destinations;
		private Class<?> msgType;

		DiameterMessageHolder(Message msg){
			// For an answer, routing data comes from the request it answers.
			Request request = msg.isAnswer()?((Answer)msg).getRequest():((Request)msg);
			appId = msg.getAppId();
			code = msg.getCommand().getCode();
			origins = new HostRealmPair(msg.getOriginHost(),msg.getOriginRealm());
			if(msg.isAnswer()){
				// An answer's destination is the origin of the original request.
				destinations = new HostRealmPair(request.getOriginHost(),request.getOriginRealm());
			}else{
				String dh = request.getDestinationHost();
				if(dh == null){
					// A request without Destination-Host counts as addressed to the local node.
					dh = provider.getNode().getHost();
				}
				destinations = new HostRealmPair(dh,request.getDestinationRealm()); 
			}
			// The peer is taken to be the destination, so a bean's peers and destinations lists
			// are checked against the same pair.
			peers = destinations;
			// The runtime class, tested with isAssignableFrom against each method's observed type.
			msgType = msg.getClass();
		}
		int getAppId() {
			return appId;
		}
		int getCode() {
			return code;
		}
		HostRealmPair getPeers() {
			return peers;
		}
		HostRealmPair getOrigins() {
			return origins;
		}
		HostRealmPair getDestinations() {
			return destinations;
		}
		Class<?> getMsgType() {
			return msgType;
		}
	}
	/**
	   * there is two value of every node, the host and realm;
	 */
	private class HostRealmPair {
		private String host;
		private String realm;
		HostRealmPair(String host,String realm){
			this.host = host;
			this.realm = realm;
		}
		String getHost() {
			return host;
		}
		String getRealm() {
			return realm;
		}
	}

}
