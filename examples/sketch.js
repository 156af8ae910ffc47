// Opens the sketch editor with one room, a tool bar and two layers.
var p = new Page_2.SketchEditor();
p.setEventTrigger(function (ev, a, b) { console.log("sketch sent " + JSON.stringify([ev, a, b])); });
p.setOverlay({base_scale: 1, rooms: [{show_ceiling: false, wall_height_multiple: 1, walls: [
  {x: -100, y: -80, wall_type: "wall"}, {x: 100, y: -80, wall_type: "wall"},
  {x: 100, y: 80, wall_type: "opening"}, {x: -100, y: 80, wall_type: "wall"}]}]});
p.setLayers([{title: "Floor 1"}, {title: "Floor 2"}]);
p.setToolbar({tools: [{tool: "room", label: "Room"}, {tool: "line", label: "Line"}, {tool: "text", label: "Text"},
  {tool: "measurement", label: "Measure"}, {tool: "arrow", label: "Arrow"}]});
Page_2.getNavigator().setChild(p, "none", {title: "Sketch"}, null, null, "sketch");
p.centre();
