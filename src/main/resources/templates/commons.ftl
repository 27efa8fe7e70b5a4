<#-- 资源页面共用的宏：页头、上级资源、子资源、支持的格式和操作 -->
<#macro head title>
<head>
<meta charset="utf-8">
<title>${title}</title>
<#if resource.rootPath??><link rel="stylesheet" href="${resource.rootPath}/static/css/rest.css"></#if>
</head>
</#macro>

<#macro parents>
<#if resource.parentResourceInfos?? && resource.parentResourceInfos?size gt 0>
<p><#list resource.parentResourceInfos as parent><a href="${parent.path!}">${parent.name!}</a><#sep> / </#sep></#list></p>
</#if>
</#macro>

<#macro children infos title="Child resources">
<#if infos?? && infos?size gt 0>
<h2>${title}</h2>
<ul>
<#list infos as child>
<li><a href="${child.path!}">${child.name!}</a><#if child.resourceConfigID??> (${child.resourceConfigID})</#if></li>
</#list>
</ul>
</#if>
</#macro>

<#macro formats>
<#-- 根资源的后缀加在 / 之后，如 /rest/.json -->
<#assign base = resource.url!>
<#if base == resource.rootPathWithoutHost!""><#assign base = base + "/"></#if>
<#if resource.supportedPostfixs?? && resource.supportedPostfixs?size gt 0>
<p>Formats: <#list resource.supportedPostfixs as postfix><a href="${base}.${postfix}<#if resource.queryString?has_content>?${resource.queryString}</#if>">${postfix}</a><#sep>, </#sep></#list></p>
</#if>
<#if resource.supportedOperations?? && resource.supportedOperations?size gt 0>
<p>Operations: <#list resource.supportedOperations as operation>${operation}<#sep>, </#sep></#list></p>
</#if>
</#macro>
