<#include "commons.ftl">
<!DOCTYPE html>
<html>
<@head title=resource.methodForForm + " " + resource.id!""/>
<body>
<h1>${resource.methodForForm} <a href="${resource.url}">${resource.id!""}</a></h1>
<form onsubmit="return sendForm(this);">
<table>
<#list resource.requestEntityParamMapping?keys?sort as name>
<#assign value = ""><#if resource.paramValueMapping?? && resource.paramValueMapping[name]??><#assign value = resource.paramValueMapping[name]></#if>
<tr><th>${name}</th><td><#if resource.requestEntityParamMapping[name] && !resource.paramTypeIndiscerptible><input name="${name}" size="60" data-simple="true" value="${value?replace('"', '&quot;')}"><#else><textarea name="${name}" rows="6" cols="60">${value}</textarea></#if></td></tr>
</#list>
</table>
<p><input type="submit" value="${resource.methodForForm}"></p>
</form>
<pre id="result"></pre>
<script>
function sendForm(form) {
    var entity = {};
    for (var i = 0; i < form.elements.length; i++) {
        var field = form.elements[i];
        if (!field.name || field.value === "") {
            continue;
        }
        entity[field.name] = field.getAttribute("data-simple") ? field.value : JSON.parse(field.value);
    }
    var text = ${resource.paramTypeIndiscerptible?c} ? form.elements[0].value : JSON.stringify(entity);
    var request = new XMLHttpRequest();
    request.open("${resource.methodForForm}", "${resource.url}.json", true);
    request.setRequestHeader("Content-Type", "application/json");
    request.onload = function () {
        document.getElementById("result").textContent = request.status + "\n" + request.responseText;
    };
    request.send(text);
    return false;
}
</script>
</body>
</html>
