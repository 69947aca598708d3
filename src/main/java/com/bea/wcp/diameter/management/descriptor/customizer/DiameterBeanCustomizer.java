/*
 * Rejects descriptor changes that would leave the Diameter configuration invalid; the constructor
 * registers this object as an update listener on the given bean. In the prepare phase it climbs
 * from the changed bean to its enclosing DiameterBean and runs Validator over the whole tree,
 * turning a ValidationException into a rejected update. The activate and rollback phases do
 * nothing.
 */
package com.bea.wcp.diameter.management.descriptor.customizer;

import com.bea.wcp.diameter.management.descriptor.beans.DiameterBean;
import com.bea.wcp.diameter.management.descriptor.validator.ValidationException;
import com.bea.wcp.diameter.management.descriptor.validator.Validator;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.descriptor.DescriptorBean;

public class DiameterBeanCustomizer implements BeanUpdateListener
{
    public DiameterBeanCustomizer(DescriptorBean customized)
    {
        customized.addBeanUpdateListener(this);
    }

    public void prepareUpdate(BeanUpdateEvent beanUpdateEvent) throws BeanUpdateRejectedException {
        // The proposed bean may be a nested child such as a route, so validation starts from the
        // root so that cross-route checks see every sibling.
        DescriptorBean proposed = beanUpdateEvent.getProposedBean();

        // Walk up to the enclosing DiameterBean
        while (!(proposed instanceof DiameterBean)) {
            proposed = proposed.getParentBean();
        }
        try {
            Validator.validate((DiameterBean)proposed);
        } catch (ValidationException e) {
            throw new BeanUpdateRejectedException(e.getLocalizedMessage());
        }
    }

    public void activateUpdate(BeanUpdateEvent beanUpdateEvent) throws BeanUpdateFailedException
    {
    }

    public void rollbackUpdate(BeanUpdateEvent beanUpdateEvent)
    {
    }
}
