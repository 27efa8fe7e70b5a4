<#include "commons.ftl">
<#macro show value><#if value?is_boolean>${value?c}<#elseif value?is_number>${value?c}<#elseif value?is_string>${value}<#elseif value?is_sequence><ol><#list value as item><li><#if item??><@show item/><#else><i>null</i></#if></li></#list></ol><#elseif value?is_hash_ex><table border="1"><#list value?keys?sort as key><tr><th>${key}</th><td><#if value[key]??><@show value[key]/><#else><i>null</i></#if></td></tr></#list></table><#else>${value}</#if></#macro>
<!DOCTYPE html>
<html>
<@head title=resource.id!""/>
<body>
<h1>${resource.id!""}</h1>
<@parents/>
<#if resource.isGetMethodForm>
<h2>GET</h2>
<form onsubmit="location.href = '${resource.url}.html?' + this.query.value; return false;">
<p><input name="query" size="60" value="arg0="> <input type="submit" value="GET"></p>
</form>
<#else>
<h2>Content</h2>
<#if resource.content??><@show resource.content/><#else><p><i>null</i></p></#if>
</#if>
<@children infos=resource.childResourceInfos!/>
<@formats/>
<p><#if resource.supportedOperations?seq_contains("GET")><a href="${resource.url}.html?getMethodForm=true">GET form</a> </#if><#if resource.supportedOperations?seq_contains("POST")><a href="${resource.url}.html?returnPostAction=true">POST form</a> </#if><#if resource.supportedOperations?seq_contains("PUT")><a href="${resource.url}.html?returnPutAction=true">PUT form</a></#if></p>
</body>
</html>
