<!DOCTYPE html>
<html>
<#assign resource = resource.content!resource>
<head>
<meta charset="utf-8">
<title><#if resource.succeed>succeed<#else>${(resource.error.code)!""} error</#if></title>
</head>
<body>
<#if resource.succeed>
<h1>succeed</h1>
<#if resource.newResourceID??><p>newResourceID: ${resource.newResourceID}</p></#if>
<#if resource.newResourceLocation??><p>newResourceLocation: <a href="${resource.newResourceLocation}">${resource.newResourceLocation}</a></p></#if>
<#if resource.postResultType??><p>postResultType: ${resource.postResultType}</p></#if>
<#else>
<h1>error</h1>
<#if resource.error??>
<p>code: ${resource.error.code}</p>
<p>errorMsg: ${resource.error.errorMsg!""}</p>
</#if>
</#if>
</body>
</html>
