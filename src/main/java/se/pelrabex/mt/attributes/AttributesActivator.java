/*
 * Registers the attribute services of this module with the OSGi framework on start and unregisters
 * them on stop. Every registration made in start is kept in one list, so stop can undo each of
 * them.
 */
package se.pelrabex.mt.attributes;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;

/**
 * Starts the attributes module: registers the program's attribute data
 * types (rich text, text and number) with a presenter and an editor for
 * them and a sum aggregator for numbers.
 */
public class AttributesActivator implements BundleActivator {

    /**
     * Filled by start in registration order and emptied by stop: one entry per registered service,
     * six in all.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

    @Override
    public void start(BundleContext ctx) throws Exception {
        for (String id : new String[]{BasicDataType.RICH_TEXT, BasicDataType.TEXT, BasicDataType.NUMBER}) {
            registrations.add(ctx.registerService(AttributeDataType.class, new BasicDataType(id), null));
        }
        registrations.add(ctx.registerService(AttributePresenter.class, new BasicAttributePresenter(), null));
        registrations.add(ctx.registerService(AttributeEditor.class, new BasicAttributeEditor(), null));
        registrations.add(ctx.registerService(AttributeAggregator.class, new SumAggregator(), null));
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        // Walks backwards, so services go away in the reverse of the order they came: the
        // aggregator first, the data types last.
        for (int i = registrations.size() - 1; i >= 0; i--) {
            registrations.get(i).unregister();
        }
        registrations.clear();
    }
}
