package ${package}
{
	/**
	 * Panels registered in panel.xml: each id with the url of its panel XML file.
	 */
	public class ${filename}
	{
<#list panels as panel>
		public static const ${panel.id}:String = "${panel.url}";
</#list>
	}
}
