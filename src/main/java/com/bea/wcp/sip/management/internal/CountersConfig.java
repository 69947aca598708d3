/*
 * JAXB-mapped counter configuration. It holds a list of gauges and a list of rates, each pairing a
 * CounterName with a set of stats-set names. configureGauge and configureRate append entries, and
 * toString marshals the whole object to XML. DEFAULT is a shared mutable instance preset with two
 * SYSTEM gauges.
 */
package com.bea.wcp.sip.management.internal;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import oracle.sdp.fabric.util.CounterName;

@XmlType(name = "counters")
final public class CountersConfig {

	@XmlType(name = "gauge")
	final public static class Gauge {

		private CounterName name;
		private Set<StatsSetName> statsSets;

		/**
		 * No-argument form used by JAXB. this(null) binds to the varargs constructor with a null
		 * name and no sets, giving an empty set.
		 */
		public Gauge() {
			this(null);
		}

		public Gauge(CounterName name, StatsSetName...statsSets) {
			this.name = name;
			// EnumSet.copyOf rejects an empty collection
			this.statsSets = statsSets.length == 0 ? EnumSet.noneOf(StatsSetName.class)
					: EnumSet.copyOf(Arrays.asList(statsSets));
		}

		public CounterName getName() {
			return name;
		}

		public void setName(CounterName name) {
			this.name = name;
		}

		/**
		 * Marshalled as a <statsSets> wrapper with one <statsSet> element per entry. The EnumSet
		 * yields entries in enum declaration order.
		 */
		@XmlElementWrapper(name = "statsSets")
		@XmlElement(name = "statsSet")
		public Collection<StatsSetName> getStatsSets() {
			return statsSets;
		}

	}

	@XmlType(name = "rate")
	final public static class Rate {

		private CounterName name;
		private Set<StatsSetName> statsSets;

		/**
		 * Same as Gauge(): null name, empty set.
		 */
		public Rate() {
			this(null);
		}

		public Rate(CounterName name, StatsSetName...statsSets) {
			this.name = name;
			// EnumSet.copyOf rejects an empty collection
			this.statsSets = statsSets.length == 0 ? EnumSet.noneOf(StatsSetName.class)
					: EnumSet.copyOf(Arrays.asList(statsSets));
		}

        public CounterName getName() {
            return name;
        }

        public void setName(CounterName name) {
            this.name = name;
        }

		@XmlElementWrapper(name = "statsSets")
		@XmlElement(name = "statsSet")
		public Collection<StatsSetName> getStatsSets() {
			return statsSets;
		}

	}

	/**
	 * The field initializer runs before the static block, so DEFAULT is built, with its empty
	 * lists, before the two gauges are added.
	 */
	final public static CountersConfig DEFAULT = new CountersConfig();
	static {
	    DEFAULT.configureGauge(CounterName.SUB_SESSION_COUNT, StatsSetName.SYSTEM);
	    DEFAULT.configureGauge(CounterName.DIAMETER_SESSION_COUNT, StatsSetName.SYSTEM);
	}
	/**
	 * The getters return these lists directly, so callers can change them, DEFAULT's included.
	 */
	private final List<Gauge> gauges = new ArrayList<Gauge>();
	private final List<Rate> rates = new ArrayList<Rate>();

	public void configureGauge(CounterName name, StatsSetName... sets) {
	    getGauges().add(new Gauge(name, sets));
	}

	public void configureRate(CounterName name, StatsSetName... sets) {
        getRates().add(new Rate(name, sets));
    }

	@XmlElementWrapper(name = "gauges")
	@XmlElement(name = "gauge")
	public List<Gauge> getGauges() {
		return gauges;
	}

	@XmlElementWrapper(name = "rates")
	@XmlElement(name = "rate")
	public List<Rate> getRates() {
		return rates;
	}

	@Override
	public String toString() {
		final StringWriter sw = new StringWriter();
		// Each call marshals anew, so the text reflects the current contents.
		JAXB.marshal(this, sw);
		return sw.toString();
	}

}
