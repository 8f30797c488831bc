package com.belbelio.debug.configdatabase.internal.tcfparser;

import org.xml.sax.Attributes;

/* Example XML:
<group_view id="PeachBlossom:ROM_Summary" name="ROM Summary" vendor="Arm + Sample">
  <group_item expand="yes" id="ROM_Summary" name="ROM Summary" peripheral="ROM_Summary" show_flat="yes" />
  ....
  <group_item expand="no" id="Interrupt_Control" name="Interrupt Control" peripheral="Interrupt_Control" show_flat="yes">
    <description><![CDATA[Interrupt Controller Device Status]]></description>
    <group_item expand="no" id="Interrupt_Controller_ID" name="Interrupt Controller ID" peripheral="Interrupt_Controller_ID" show_flat="no">
      <register_view name="GIC Distributor Interface ID Registers" id="Distributor_Interface_ID_Registers" />
      <register_view name="GIC CPU Interface ID Registers" id="CPU_Interface_ID_Registers" />
    </group_item>
    ...
    <views_group name="PeachBlossom device status">
      <register_view name="Interrupt Controller ID" id="Interrupt_Controller_ID" />
      <register_view name="GIC Distributor Interface ID Registers" id="Distributor_Interface_ID_Registers" />
      <register_view name="GIC CPU Interface ID Registers" id="CPU_Interface_ID_Registers" />
      ...
      
<group_view id="PeachBlossom:VFP_FPSID_MVFR" name="VFP FPSID, MVFR" vendor="Arm + Sample">
    <page name="Subsystem Memory Map">
      <section name="VFP Cpu ID Registers VFPv3" id="VFP_Cpu_ID_Registers_VFPv3" />
    </page>
  </group_view>
*/
class GroupItemState extends TCFParserState
{

    GroupItemState(StateContext context, Attributes attributes)
    {
        super(context);
        // The peripheral is moved on the start tag into the group created by the enclosing
        // GroupViewState; an absent peripheral attribute is passed as null.
        context.movePeripheralIntoGroup(attributes.getValue(AttributeNames.peripheral.toString()));
    }

    @Override
    void endElement(String qName)
    {
        // Only the group_item end tag pops this state; other children, such as description, nested
        // group_item or register_view, go to the base class's startElement.
        if (qName.equals(getXMLElementName()))
        {
            context.popState();
        }
    }

    @Override
    void characters(char[] ch, int start, int length)
    {   
    }
    
    @Override
    public String getXMLElementName()
    {
    	return Elements.group_item.toString();
    }
    
}
