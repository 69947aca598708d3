// Stand-in for the host server's descriptor framework (weblogic.descriptor): creates editable descriptors.
package weblogic.descriptor;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import weblogic.descriptor.internal.DescriptorReader;

public class EditableDescriptorManager extends DescriptorManager {
  public EditableDescriptorManager() {
    super(EditableDescriptorManager.class.getClassLoader());
  }

  /** Reads the document at the reader into a new descriptor. */
  public Descriptor createDescriptor(XMLStreamReader reader) throws XMLStreamException {
    return new DescriptorReader(getClassLoader()).read(reader);
  }

  /** A new descriptor whose root is a fresh bean of the given type (an interface names its "Impl"). */
  public Descriptor createDescriptorRoot(Class beanType) {
    try {
      Class<?> impl = beanType.isInterface()
          ? Class.forName(beanType.getName() + "Impl", true, beanType.getClassLoader()) : beanType;
      DescriptorBean root = (DescriptorBean) impl.getConstructor().newInstance();
      return root.getDescriptor();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot create a descriptor of " + beanType.getName(), e);
    }
  }
}
