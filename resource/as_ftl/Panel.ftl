package ${package}
{
	/**
	 * Panel ${panelname} of type ${paneltype}, with one member per child of its panel XML file.
	 */
	public class ${filename}
	{
		public static const PANEL_NAME:String = "${panelname}";
		public static const PANEL_TYPE:String = "${paneltype}";
<#list childs as child>
		public var ${child.name}:${child.type};
</#list>
	}
}
