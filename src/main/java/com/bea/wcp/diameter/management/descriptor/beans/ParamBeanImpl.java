/*
 * Holds a single string property, Value, at property index 3, alongside whatever
 * DiameterDescriptorBeanImpl already tracks, and wires it into the descriptor framework. setValue
 * stores the trimmed value and reports the change through _postSet. _initializeProperty supplies
 * the null default, both at construction and when the property is unset. The nested Helper uses
 * the same getters and setters to hash, diff, apply updates to and copy the bean. SchemaHelper2
 * maps the XML element name "value" to the same index 3, so Java-side and XML-side lookups agree.
 */
package com.bea.wcp.diameter.management.descriptor.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.utils.collections.CombinedIterator;

/**
 * Generated implementation of ParamBean.
 * @see ParamBean
 **/

public class ParamBeanImpl
	extends DiameterDescriptorBeanImpl
	implements ParamBean, Serializable {
	/**
	 * Backing field for property index 3; null both after construction and after an unset.
	 */
	private String _Value;
	/**
	 * Static, so one instance is shared by every bean of this class; created on first use by
	 * _getSchemaHelper2.
	 */
	private static SchemaHelper2 _schemaHelper;

	/** 
	 * Constructor.
	 **/
	public ParamBeanImpl() {
		// Passing -1 resets every property this class owns, so a new bean starts with Value null.
		_initializeProperty(-1);

	}

	/** 
	 * Constructor.
	 **/
	public ParamBeanImpl(
		DescriptorBean parentBean,
		int parentProperty) {
		super(parentBean, parentProperty);
		_initializeProperty(-1);
	}

	/**
	 * @see ParamBean
	 */
	public String getValue() {
		return _Value;
	}

	/**
	 * @see ParamBean
	 */
	public boolean isValueInherited() {
		// Value is never reported as inherited, whatever a parent bean holds.
		return false;
	}

	public boolean isValueSet() {
		// Index 3 must match the index passed to _postSet in setValue, the case in
		// _initializeProperty and the Value entries in both helpers.
		return _isSet(3);
	}

	/**
	 * @see ParamBean#setValue(String)
	 * @param value - New value for this property.
	 */
	public void setValue(String value) {

		// Surrounding whitespace is dropped before storing, e.g. "  abc " is kept as "abc"; null
		// passes through unchanged.
		value = (value == null) ? null : value.trim();

		String _oldVal = _Value;
		_Value = value;
		// The old value is captured before the assignment so _postSet receives both the old and
		// new values for index 3.
		_postSet(3, _oldVal, value);
	}

	/**
	 * Returns the key for this bean.
	 */
	public Object _getKey() {

		return super._getKey();

	}

	public void _validate()
		throws IllegalArgumentException {

		super._validate();

	}

	protected void _unSet(int idx) {
		// _initializeProperty returns true only for indices this class resets itself (here only
		// 3); for those the default is written and the set flag cleared, and any other index goes
		// to the superclass.
		if (!_initializeProperty(idx))
			super._unSet(idx);
		else
			_markSet(idx, false);

	}

	protected AbstractDescriptorBeanHelper _createHelper() {
		return new Helper(this);
	}

	public boolean _isAnythingSet() {
		return super._isAnythingSet();
	}



	/**
	 * Resets one property (propIndex > -1) or all properties to their defaults.
	 * @return true if the property was handled here
	 */
	private boolean _initializeProperty(int propIndex) {
		// -1 means reset everything: the switch then enters at index 3, the only property owned
		// here, and the method reports success.
		boolean isOneProperty = (propIndex > -1);
		if (!isOneProperty)
			propIndex = 3;
		try {
			switch (propIndex) {
				case 3 :
					_Value = null;
					if (isOneProperty)
						return true;
					break;
				default :
					break;
			}
			// For an unknown single index no case matches and false is returned, which makes
			// _unSet delegate to the superclass.
			if (!isOneProperty)
				return true;
			return false;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (Exception e) {
			// The body declares no checked exceptions, so any that arrives here is turned into an
			// Error instead of being declared.
			throw (Error) new AssertionError("Impossible Exception").initCause(
				e);
		}
	}



	protected static class Helper
		extends DiameterDescriptorBeanImpl.Helper {

		private ParamBeanImpl bean;

		protected Helper(ParamBeanImpl bean) {
			super(bean);
			this.bean = bean;
		}


		public String getPropertyName(int propIndex) {
			switch (propIndex) {
				case 3 :
					return "Value";
				default :
					return super.getPropertyName(propIndex);
			}
		}

		public int getPropertyIndex(String propName) {
			if (propName.equals("Value"))
				return 3;
			else
				return super.getPropertyIndex(propName);
		}

		public Iterator getChildren() {
			// Value is a plain string, so there are no child beans and the combined iterator is
			// built from an empty list.
			List iterators = new ArrayList();
			return new CombinedIterator(iterators);
		}

		protected long computeHashValue(CRC32 crc) {
			try {
				StringBuffer buf = new StringBuffer();
				// The parent's hash is folded in as text only when non-zero; e.g. a parent value
				// of 0 and Value "x" leave the buffer as "Valuex" before the CRC update.
				long superValue = super.computeHashValue(crc);
				if (superValue != 0)
					buf.append(String.valueOf(superValue));

				long childValue = 0;

				// Only a property marked as set contributes to the hash.
				if (bean.isValueSet()) {
					buf.append("Value");
					buf.append(String.valueOf(bean.getValue()));
				}

				crc.update(buf.toString().getBytes());
				return crc.getValue();
			} catch (Exception e) {
				throw (Error) new AssertionError("Impossible Exception").initCause(e);
			}
		}

		protected void computeDiff(AbstractDescriptorBean proposed) {
			try {
				super.computeDiff(proposed);
				ParamBeanImpl proposedBean = (ParamBeanImpl) proposed;
				// Values are compared whether or not either side has Value marked as set.
				computeDiff("Value",
					(String) bean.getValue(),
					(String) proposedBean.getValue(), false);
			} catch (Exception ex) {
				throw (Error) new AssertionError("Impossible Exception").initCause(
					ex);
			}
		}

		protected void applyPropertyUpdate(
			BeanUpdateEvent event,
			BeanUpdateEvent.PropertyUpdate update) {
			try {
				ParamBeanImpl source = (ParamBeanImpl) event.getSourceBean();
				ParamBeanImpl proposed =
					(ParamBeanImpl) event.getProposedBean();
				String prop = update.getPropertyName();
				int updateType = update.getUpdateType();
				// Derived updates are ignored and leave the source bean unchanged.
				if (update.isDerivedUpdate())
					return;
				if (prop.equals("Value")) {
					// Going through setValue trims again and fires _postSet; the next call then
					// clears the set flag when the update is an unset.
					source.setValue(proposed.getValue());
					source._conditionalUnset(update.isUnsetUpdate(), 3);
				} else {
					super.applyPropertyUpdate(event, update);
				}
			} catch (RuntimeException rte) {
				throw rte;
			} catch (Exception e) {
				throw (Error) new AssertionError("Impossible Exception").initCause(
					e);
			}
		}

		protected AbstractDescriptorBean finishCopy(
			AbstractDescriptorBean initialCopy,
			boolean includeObsolete,
			List excludeProps) {
			try {
				ParamBeanImpl copy = (ParamBeanImpl) initialCopy;
				super.finishCopy(copy, includeObsolete, excludeProps);

				// A property named in excludeProps keeps the copy's default; otherwise it is
				// copied only when set on this bean, so an unset Value stays unset on the copy.
				if (excludeProps != null && excludeProps.contains("Value")) {
					;
				} else if (bean.isValueSet()) {
					copy.setValue(bean.getValue());
				}

				return
					copy;
			} catch (RuntimeException rte) {
				throw rte;
			} catch (Exception e) {
				throw (Error) new AssertionError("Impossible Exception").initCause(
					e);
			}
		}

		protected void inferSubTree(Class clazz, Object annotation) {
			super.inferSubTree(clazz, annotation);
			Object current = null;

		}

	}

	
	public Munger.SchemaHelper _getSchemaHelper() {
  		return ((null));
  	}
	
 	public String _getElementName(int propIndex) {
		// Element names come from the shared SchemaHelper2, so index 3 yields "value".
		return _getSchemaHelper2()
	       		.getElementName(propIndex);
	}

	protected String getTargetNamespace() {
		return
			"http://www.bea.com/ns/wlcp/diameter/300";
	}

	public SchemaHelper _getSchemaHelper2() {
		if (_schemaHelper == null) {
			_schemaHelper = new SchemaHelper2();
		}
		return _schemaHelper;
	}

	public static class SchemaHelper2
		extends DiameterDescriptorBeanImpl.SchemaHelper2
		implements SchemaHelper {

		public int getPropertyIndex(String name) {
			// Name length is checked first to narrow the comparisons: "value" has length 5 and
			// maps to 3, and every other name goes to the superclass.
			switch (name.length()) {
				case 5 :
					if (name.equals("value")) {
						return 3;
					}
					break;
			}
			return super.getPropertyIndex(name);
		}

		public SchemaHelper getSchemaHelper(int propIndex) {
			switch (propIndex) {
				default :
					return super.getSchemaHelper(propIndex);
			}
		}

		public String getElementName(int propIndex) {
			switch (propIndex) {
				case 3 :
					return "value";
			}
			return super.getElementName(propIndex);
		}

		public boolean isKey(int propIndex) {
			switch (propIndex) {
				// Index 2 is declared as the key property, and "name" is the only key element name
				// returned below.
				case 2 :
					return true;
			}
			return super.isKey(propIndex);
		}

		public String[] getKeyElementNames() {
			List indices = new ArrayList();
			indices.add("name");
			return (String[]) indices.toArray(new String[0]);
		}

	}


}
